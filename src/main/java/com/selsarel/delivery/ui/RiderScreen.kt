/*
 * Shows the rider's main screen: an on-duty switch, the rider's active deliveries, open delivery
 * requests filtered by distance, and today's finished jobs. All screen state lives in remembered
 * variables. Two background loops keep it current: one fetches open and own jobs every 5 seconds,
 * and the other stores and uploads the rider's position every 10 seconds. The `refresh` timestamp
 * ties these together, because writing a new value restarts the job-fetching loop so it fetches at
 * once. Status changes for active jobs go through the `confirm` pair and a dialog before `act`
 * sends them.
 */
package com.selsarel.delivery.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.delivery.Api
import com.selsarel.delivery.ApiError
import com.selsarel.delivery.Job
import com.selsarel.delivery.Locator
import com.selsarel.delivery.Profile
import com.selsarel.delivery.WatchService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Distance choices in km for the filter chips. A chip is selected only when "all" is off and its
 * value equals the stored radius, so a stored radius outside this list leaves every distance chip
 * unselected.
 */
private val RADII = listOf(2, 3, 5, 10)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RiderScreen(onSettings: () -> Unit, onHistory: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = remember { Profile.me(ctx) }

    var duty by remember { mutableStateOf(Profile.onDuty(ctx)) }
    var radius by remember { mutableStateOf(Profile.radius(ctx)) }
    var all by remember { mutableStateOf(Profile.showAll(ctx)) }
    // A stored latitude of exactly 0.0 is treated as "position not known yet".
    var hasLoc by remember { mutableStateOf(Profile.lastLat(ctx) != 0.0) }
    var open by remember { mutableStateOf(listOf<Job>()) }
    var mine by remember { mutableStateOf(listOf<Job>()) }
    // Used only as the key of the fetch loop below. Assigning a new timestamp cancels the running
    // loop, including its 5-second delay, and starts a fresh one that fetches immediately.
    var refresh by remember { mutableLongStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the job and the target status waiting for confirmation. Any non-null value shows the
    // dialog at the end of the screen.
    var confirm by remember { mutableStateOf<Pair<Job, String>?>(null) }
    // Advanced only after each fetch attempt, so the "ready in N minutes" text on the cards
    // changes in 5-second steps rather than continuously.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    fun updateLocation() {
        // If `Locator.current` yields null, nothing is stored and no refetch happens. On a fix,
        // the position is saved and `refresh` is bumped so the open-job list is reloaded for the
        // new spot.
        scope.launch {
            Locator.current(ctx)?.let {
                Profile.setLast(ctx, it.latitude, it.longitude)
                hasLoc = true
                refresh = System.currentTimeMillis()
            }
        }
    }

    // Result of the location permission request: any grant is enough to look up the position.
    fun locationGrantResult(r: Map<String, Boolean>) {
        if (r.values.any { it }) updateLocation()
        else toast(ctx, "위치 권한이 없으면 근처 요청을 찾을 수 없어요. '거리 상관없이 모두 보기'는 쓸 수 있어요.")
    }

    // Sends a job action to the server; the job lists are refreshed whether it succeeded or not.
    fun act(j: Job, action: String, status: String? = null) {
        scope.launch {
            // For example, accepting builds {"id": j.id, "status": "accepted"}, while a call
            // without a status sends only the id. An `ApiError` becomes a toast instead of ending
            // the coroutine.
            try { Api.call(ctx, action, JSONObject().put("id", j.id).also { p -> status?.let { p.put("status", it) } }) } catch (e: ApiError) { toast(ctx, e.message ?: "오류") }
            refresh = System.currentTimeMillis()
        }
    }

    // The permission launcher is registered during composition, so it is created on every
    // composition and not only when permission is missing. Its result goes to
    // `locationGrantResult`.
    val locPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res -> locationGrantResult(res) }

    fun onUpdateLocation() {
        // When permission is already granted, the position is read at once. Otherwise fine and
        // coarse location are requested.
        if (Locator.granted(ctx)) {
            updateLocation()
        } else {
            locPerm.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }
    }
    // Keyed on Unit, so this runs only on the first composition. It either reads the position or
    // shows the permission request.
    LaunchedEffect(Unit) { onUpdateLocation() }

    // 5초마다 새 요청과 내 배달을 다시 불러옴
    LaunchedEffect(refresh) {
        // Each pass reads the current `radius` and `all` state and the last stored position, so
        // chip changes are picked up. The chips also bump `refresh`, so the change takes effect
        // right away.
        while (true) {
            try {
                val r = Api.call(ctx, "openJobs", JSONObject()
                    .put("lat", Profile.lastLat(ctx)).put("lng", Profile.lastLng(ctx))
                    .put("radiusKm", radius).put("all", all))
                open = Job.list(r.optJSONArray("jobs"))
                // Runs only if the open-jobs call succeeded. If either call throws, the lists keep
                // their previous contents and only `error` changes. The error is cleared only when
                // both calls succeed.
                val m = Api.call(ctx, "riderJobs")
                mine = Job.list(m.optJSONArray("jobs"))
                error = null
            } catch (e: ApiError) { error = e.message }
            // Updated even after a failed fetch, so countdowns keep moving while the server is
            // unreachable.
            now = System.currentTimeMillis()
            delay(5000)
        }
    }

    // 10초마다 내 위치를 저장하고 서버에 보냄
    LaunchedEffect(Unit) {
        while (true) {
            // Without permission, this loop never asks for it and skips the upload. A null
            // position also skips it. It never bumps `refresh`, so the lists follow the new
            // position only on the next 5-second fetch.
            if (Locator.granted(ctx)) {
                Locator.current(ctx)?.let {
                    Profile.setLast(ctx, it.latitude, it.longitude)
                    hasLoc = true
                    try {
                        Api.call(ctx, "loc", JSONObject().put("lat", it.latitude).put("lng", it.longitude))
                    } catch (e: ApiError) {
                        // 실패하면 다음 주기에 다시 보냄
                    }
                }
            }
            delay(10000)
        }
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Header("🛵 ${me.optString("name")} 라이더", onHistory, onSettings)

        // 근무 토글
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (duty) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant
        ) {
            Row(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(if (duty) "근무 중" else "쉬는 중", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text(
                        if (duty) "앱을 닫아도 근처 새 요청을 알려 드려요" else "켜면 새 요청 알림을 받아요",
                        fontSize = 13.sp
                    )
                }
                // The switch shows the new value at once, persists it, and starts or stops
                // `WatchService`. When going on duty with permission, it also stores a fresh
                // position. Unlike `updateLocation`, it sets neither `hasLoc` nor `refresh`.
                Switch(checked = duty, onCheckedChange = { v ->
                    duty = v
                    Profile.setOnDuty(ctx, v)
                    if (v) WatchService.start(ctx) else WatchService.stop(ctx)
                    scope.launch {
                        if (v && Locator.granted(ctx)) {
                            Locator.current(ctx)?.let { Profile.setLast(ctx, it.latitude, it.longitude) }
                        }
                    }
                })
            }
        }
        Text(
            "시간 경쟁은 없어요. 안전모 쓰고 안전 운전하세요 🙏",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
        )

        // 내 배달
        val actives = mine.filter { it.active }
        // Each card's three buttons only fill `confirm`. Nothing reaches the server until the
        // dialog's confirm button is pressed.
        if (actives.isNotEmpty()) {
            Label("내 배달 ${actives.size}건")
            actives.forEach { j ->
                ActiveCard(j, now,
                    { confirm = j to "picked" },
                    { confirm = j to "done" },
                    { confirm = j to "release" })
            }
        }

        // 새 요청
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("새 요청 ${open.size}건")
            Spacer(Modifier.weight(1f))
            // Goes through the same path as the first composition, so a rider who denied
            // permission is asked again.
            TextButton(onClick = { onUpdateLocation() }) { Text("위치 새로고침") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RADII.forEach { km ->
                FilterChip(
                    selected = !all && radius == km,
                    onClick = { radius = km; all = false; Profile.setRadius(ctx, km); Profile.setShowAll(ctx, false); refresh = System.currentTimeMillis() },
                    label = { Text("${km}km") }
                )
            }
            // Toggling "all" leaves `radius` unchanged, so turning it off again reselects the
            // previously chosen distance chip.
            FilterChip(selected = all, onClick = { all = !all; Profile.setShowAll(ctx, all); refresh = System.currentTimeMillis() },
                label = { Text("전체") })
        }
        // The warning is shown only while filtering by distance, since "all" does not need the
        // rider's position.
        if (!hasLoc && !all) {
            InfoBox("내 위치를 아직 몰라요. 위치(GPS)를 켜고 '위치 새로고침'을 눌러 주세요.", Color(0xFFFFF1C2))
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Also shown after a failed first fetch, because `open` stays empty; the error text
        // appears above it.
        if (open.isEmpty()) InfoBox("지금은 근처에 요청이 없어요. 근무 중으로 두면 새 요청이 올 때 알려 드려요.")
        // Accepting skips the confirmation dialog and goes straight to `act`, which then refetches
        // both lists.
        open.forEach { j ->
            OpenCard(j, now) { act(j, "accept", "accepted") }
        }

        // 오늘 기록
        val todays = mine.filter { !it.active }
        if (todays.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // Only jobs with status "done" are counted and summed; other finished statuses are
            // listed but not counted. Example: three finished jobs, two of them "done" with fees
            // 3000 and 4000, give a count of 2 and a sum of 7000.
            val doneN = todays.count { it.status == "done" }
            val sum = todays.filter { it.status == "done" }.sumOf { it.fee }
            Label("오늘 끝낸 배달 ${doneN}건 · ${won(sum)}")
            // Lists at most 20 jobs. The time shown is `doneAt` when it is positive, otherwise the
            // creation time.
            todays.take(20).forEach { j ->
                Text(
                    "${hm(j.doneAt.takeIf { it > 0 } ?: j.created)}  ${j.storeName} → ${j.area} · ${won(j.fee)} · ${Job.statusText(j.status)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // 상태를 바꾸기 전 확인창
    confirm?.let { (j, to) ->
        val (title, body, btn) = when (to) {
            "picked" -> Triple("음식을 받았나요?", "${j.storeName}에서 음식을 받았으면 눌러 주세요. 사장님께 알려 드려요.", "받았어요")
            "done" -> Triple("배달을 끝냈나요?", "손님에게 전달했으면 눌러 주세요. 손님 주소와 번호는 바로 숨겨져요.", "배달 완료")
            else -> Triple("수락을 취소할까요?", "다른 라이더가 받을 수 있게 다시 올려요. 사장님께도 전화로 알려 주세요.", "수락 취소")
        }
        // Confirming clears `confirm` first, then sends the chosen value as the new status. For
        // example, "picked" sends {"id": j.id, "status": "picked"}. Dismissing, by tapping outside
        // or pressing cancel, only closes the dialog.
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    act(j, "update", to)
                }) { Text(btn) }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("취소") } },
            title = { Text(title) },
            text = { Text(body) }
        )
    }
}

// ─── 수락 화면 ───
@Composable
internal fun OpenCard(j: Job, now: Long, onAccept: () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // 1) 수수료를 가장 크게
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(won(j.fee), Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Zero or negative minutes both count as ready, so a past `readyAt` shows "food
                // ready" rather than a negative countdown.
                val m = minutesUntil(j.readyAt, now)
                Text(
                    if (m > 0) "음식 ${m}분 뒤 준비" else "음식 준비됨",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }
            // 2) 가게 (이름·주소·거리)
            Text("🏪 ${j.storeName}" + (if (j.storeKm >= 0) " · 여기서 ${j.storeKm}km" else ""), fontWeight = FontWeight.SemiBold)
            if (j.storeAddr.isNotBlank()) Text(j.storeAddr, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // 3) 목적지 (지역 + 가게기준 거리)
            val place = j.area.ifBlank { "배달지" }
            // A negative `destKm` hides the distance, and a blank area falls back to a generic
            // destination label.
            Text("📍 $place" + (if (j.destKm >= 0) " · 가게에서 ${j.destKm}km" else ""), fontSize = 15.sp)
            Button(onClick = onAccept, Modifier.fillMaxWidth().height(50.dp)) {
                Text("수락", fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Card for the job the rider is working on: store and customer details,
// map and call buttons, and the action buttons that match the job's status.
@Composable
private fun ActiveCard(
    job: Job,
    now: Long,
    onPicked: () -> Unit,
    onDone: () -> Unit,
    onRelease: () -> Unit,
) {
    val ctx = LocalContext.current
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The status chip is followed by the fee on the same row; the weight lets the fee
                // text take the remaining width.
                StatusChip(job.status)
                Text(
                    "  ${won(job.fee)} · 사장님이 직접 드려요",
                    modifier = Modifier.weight(1f), fontSize = 13.sp
                )
            }
            Text("① 가게: ${job.storeName}", fontWeight = FontWeight.Bold)
            if (job.storeAddr.isNotBlank()) Text(job.storeAddr, fontSize = 14.sp)
            // The ready-time line is shown only before pickup; once the status is "picked" it
            // disappears.
            if (job.status == "accepted") {
                val m = minutesUntil(job.readyAt, now)
                Text(
                    if (m > 0) "음식 ${m}분 뒤 준비돼요" else "음식이 준비됐어요",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Click handlers are remembered per context and job.
                val onMap = remember(ctx, job) { { openMap(ctx, job.storeAddr) } }
                OutlinedButton(onClick = onMap) { Text("📍 가게 지도") }
                if (job.storePhone.isNotBlank()) {
                    // The store call button and its handler exist only when a store phone number
                    // is present. The customer call button below follows the same rule.
                    val onDial = remember(ctx, job) { { dial(ctx, job.storePhone) } }
                    OutlinedButton(onClick = onDial) { Text("📞 가게 전화") }
                }
            }
            Text("② 손님: ${job.address}", fontWeight = FontWeight.Bold)
            if (job.detail.isNotBlank()) {
                Text(job.detail, color = MaterialTheme.colorScheme.primary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            if (job.request.isNotBlank()) Text("💬 ${job.request}", fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The customer route passes the destination coordinates along with the address,
                // while the store map button passes only the store address.
                val onRoute = remember(ctx, job) {
                    { openMap(ctx, job.address, job.destLat, job.destLng) }
                }
                OutlinedButton(onClick = onRoute) { Text("🧭 배송지 경로") }
                if (job.phone.isNotBlank()) {
                    val onCall = remember(ctx, job) { { dial(ctx, job.phone) } }
                    OutlinedButton(onClick = onCall) { Text("📞 손님 전화") }
                }
            }
            // Only "accepted" and "picked" get action buttons. Any other status shows the card
            // with no buttons, and releasing a job is offered only before pickup.
            when (job.status) {
                "accepted" -> {
                    Button(onClick = onPicked, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                        Text("음식 픽업 완료 (출발하기)", fontWeight = FontWeight.Bold)
                    }
                    TextButton(onClick = onRelease) { Text("오더 취소 (다른 요원에게 넘김)") }
                }
                "picked" -> {
                    Button(onClick = onDone, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                        Text("전달 완료", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
