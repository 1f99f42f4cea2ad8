package com.selsarel.delivery

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DutyTest : AppBase() {

    private val rider by lazy { account("rider", "김라이더", "010-2222-3333") }

    @Test fun onDutyRiderRunsWatchServiceUntilDutyGoesOff() {
        at(37.5165, 126.8660)
        Profile.save(ctx, rider)
        Profile.setOnDuty(ctx, true)
        val service = Robolectric.buildService(WatchService::class.java).create().startCommand(0, 1).get()
        assertEquals("동네배달 근무 중", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); backend.accounts[rider.getString("token")]!!.locLat == 37.5165 }
        launch()
        waitFor("근무 중")
        assertEquals(WatchService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        rule.onNode(isToggleable()).performClick()
        waitFor("쉬는 중")
        assertEquals(WatchService::class.java.name, shadowOf(ctx).nextStoppedService.component!!.className)
    }

    @Test fun pushTokenReachesTheBackendAtStartAndWhenNew() {
        val account = backend.accounts[rider.getString("token")]!!
        launch(rider)
        val token = FirebaseMessaging.getInstance().token.result
        rule.waitUntil(10_000) { account.fcm == token }
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("new-token")
        rule.waitUntil(10_000) { account.fcm == "new-token" }
    }

    @Test fun messagesBecomeOneNotificationPerJobThatOpensTheApp() {
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "새 요청", "body" to "목동분식 3,500원", "tag" to "j1")))
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("라이더 배정", "김라이더")))
        service.onMessageReceived(RemoteMessage(mapOf("title" to "새 요청", "body" to "목동분식 4,000원", "tag" to "j1")))
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(setOf("목동분식 4,000원", "김라이더"), shown.map { shadowOf(it).contentText.toString() }.toSet())
        assertEquals(MainActivity::class.java.name, shadowOf(shown[0].contentIntent).savedIntent.component!!.className)
    }
}
