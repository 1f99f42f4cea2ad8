package com.selsarel.delivery.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.selsarel.delivery.Api
import com.selsarel.delivery.ApiError
import com.selsarel.delivery.Job
import com.selsarel.delivery.Locator
import com.selsarel.delivery.Profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Read and write access to the rider screen's remembered state holders.

private fun getDuty(duty: MutableState<Boolean>): Boolean = duty.value

private fun setDuty(duty: MutableState<Boolean>, value: Boolean) { duty.value = value }

private fun getRadius(radius: MutableState<Int>): Int = radius.value

private fun setRadius(radius: MutableState<Int>, value: Int) { radius.value = value }

private fun getAll(all: MutableState<Boolean>): Boolean = all.value

private fun setAll(all: MutableState<Boolean>, value: Boolean) { all.value = value }

private fun getHasLoc(hasLoc: MutableState<Boolean>): Boolean = hasLoc.value

private fun setHasLoc(hasLoc: MutableState<Boolean>, value: Boolean) { hasLoc.value = value }

private fun getOpen(open: MutableState<List<Job>>): List<Job> = open.value

private fun setOpen(open: MutableState<List<Job>>, value: List<Job>) { open.value = value }

private fun getMine(mine: MutableState<List<Job>>): List<Job> = mine.value

private fun setMine(mine: MutableState<List<Job>>, value: List<Job>) { mine.value = value }

private fun getRefresh(refresh: MutableLongState): Long = refresh.longValue

private fun setRefresh(refresh: MutableLongState, value: Long) { refresh.longValue = value }

private fun getError(error: MutableState<String?>): String? = error.value

private fun setError(error: MutableState<String?>, value: String?) { error.value = value }

private fun getConfirm(confirm: MutableState<Pair<Job, String>?>): Pair<Job, String>? = confirm.value

private fun setConfirm(confirm: MutableState<Pair<Job, String>?>, value: Pair<Job, String>?) { confirm.value = value }

private fun getNow(now: MutableLongState): Long = now.longValue

private fun setNow(now: MutableLongState, value: Long) { now.longValue = value }

private fun updateLocation(scope: CoroutineScope, ctx: Context, hasLoc: MutableState<Boolean>, refresh: MutableLongState) {
    scope.launch {
        // Locator.current can return null. Then no position is stored and neither hasLoc nor
        // refresh changes.
        Locator.current(ctx)?.let {
            // The position is saved before hasLoc and refresh are written, so it is already stored
            // when those two change.
            Profile.setLast(ctx, it.latitude, it.longitude)
            setHasLoc(hasLoc, true)
            // The refresh value is the current time in milliseconds, so each write changes it
            // unless two land in the same millisecond.
            setRefresh(refresh, System.currentTimeMillis())
        }
    }
}

// Result of the location permission request: any grant is enough to look up the position.
private fun locationGrantResult(ctx: Context, scope: CoroutineScope, hasLoc: MutableState<Boolean>, refresh: MutableLongState, r: Map<String, Boolean>) {
    if (r.values.any { it }) updateLocation(scope, ctx, hasLoc, refresh)
    else ctx.toast("위치 권한이 없으면 근처 요청을 찾을 수 없어요. '거리 상관없이 모두 보기'는 쓸 수 있어요.")
}

// Sends a job action to the server; the job lists are refreshed whether it succeeded or not.
private fun act(scope: CoroutineScope, ctx: Context, refresh: MutableLongState, j: Job, action: String, status: String? = null) {
    scope.launch {
        // The request always carries the job id. It carries "status" only when one is given. Only
        // an ApiError is shown as a toast; any other exception ends the coroutine before the
        // refresh below.
        try { Api.call(ctx, action, JSONObject().put("id", j.id).also { p -> status?.let { p.put("status", it) } }) } catch (e: ApiError) { ctx.toast(e.message ?: "오류") }
        setRefresh(refresh, System.currentTimeMillis())
    }
}

private fun onUpdateLocation(ctx: Context, locPerm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, scope: CoroutineScope, hasLoc: MutableState<Boolean>, refresh: MutableLongState) {
    // When permission is already granted, the position is read at once. Otherwise only fine
    // location is requested.
    if (Locator.granted(ctx)) updateLocation(scope, ctx, hasLoc, refresh)
    else locPerm.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
}

/**
 * Accepting sends no status field.
 */
private fun accept(j: Job, scope: CoroutineScope, ctx: Context, refresh: MutableLongState) = act(scope, ctx, refresh, j, "accept")
