package com.selsarel.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.delivery.Job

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
                StatusChip(job.status)
                // weight(1f) gives the fee text the width left over beside the status chip.
                Text(
                    "  ${won(job.fee)} · 사장님이 직접 드려요",
                    modifier = Modifier.weight(1f), fontSize = 13.sp
                )
            }
            Text("① 가게: ${job.storeName}", fontWeight = FontWeight.Bold)
            if (job.storeAddr.isNotBlank()) Text(job.storeAddr, fontSize = 14.sp)
            // The ready-time line matters only before pickup, so it shows just for "accepted".
            if (job.status == "accepted") {
                // Zero or negative minutes (ready time reached or passed) shows the food as ready
                // instead of a countdown.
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
                    // This remember sits inside the if, so its cached lambda is dropped when the
                    // phone becomes blank and rebuilt when it returns.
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
                // while the store map button passes only the address.
                val onRoute = remember(ctx, job) {
                    { openMap(ctx, job.address, job.destLat, job.destLng) }
                }
                OutlinedButton(onClick = onRoute) { Text("🧭 배송지 경로") }
                if (job.phone.isNotBlank()) {
                    val onCall = remember(ctx, job) { { dial(ctx, job.phone) } }
                    OutlinedButton(onClick = onCall) { Text("📞 손님 전화") }
                }
            }
            // Only "accepted" and "picked" get action buttons; any other status leaves the card
            // without them.
            when (job.status) {
                "accepted" -> {
                    Button(onClick = onPicked, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                        Text("음식 픽업 완료 (출발하기)", fontWeight = FontWeight.Bold)
                    }
                    // Release is offered only before pickup; once the job is "picked", the only
                    // action left is completing delivery.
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
