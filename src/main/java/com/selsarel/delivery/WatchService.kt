/*
 * Runs a foreground service while the user is an on-duty rider and reports the device location
 * every 15 seconds. onStartCommand posts the ongoing notification and starts a single loop. The
 * loop stops the service once the role or duty state changes, and onDestroy cancels the scope that
 * owns it.
 */
package com.selsarel.delivery

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class WatchService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; the scope is cancelled
     * only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notify.channels(this)
        val n = NotificationCompat.Builder(this, "watch")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("동네배달 근무 중")
            .setContentText("근처 새 요청을 알려 드려요")
            .setOngoing(true)
            .setContentIntent(Notify.openApp(this))
            .build()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The location type is declared only when Locator.granted allows it; otherwise the
            // service runs as data sync alone.
            if (Locator.granted(this)) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else 0
        ServiceCompat.startForeground(this, 1, n, type)
        // Repeated start commands reuse a running loop rather than launching a second one.
        if (loop?.isActive != true) loop = scope.launch { run() }
        return START_STICKY
    }

    private suspend fun run() {
        while (scope.isActive) {
            // This is checked on every pass, so going off duty ends the service within one
            // 15-second cycle.
            if (Profile.role(this) != "rider" || !Profile.onDuty(this)) {
                // 근무가 아니면 자율 종료
                stopSelf(); return
            }
            // A failed report is ignored and retried after the delay, and a null location skips
            // that pass.
            try {
                if (Locator.granted(this)) {
                    Locator.current(this)?.let { loc ->
                        Profile.setLast(this, loc.latitude, loc.longitude)
                        Api.call(this, "loc",
                            JSONObject().put("lat", loc.latitude).put("lng", loc.longitude))
                    }
                }
            } catch (e: Exception) {
            }
            delay(15_000)   // 15초마다 위치 보고
        }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    companion object {
        fun start(ctx: Context) {
            // Any exception from starting the service is swallowed, so callers never see a failed
            // start.
            try { ContextCompat.startForegroundService(ctx, Intent(ctx, WatchService::class.java)) }
            catch (e: Exception) { }
        }
        fun stop(ctx: Context) = ctx.stopService(Intent(ctx, WatchService::class.java))
    }
}
