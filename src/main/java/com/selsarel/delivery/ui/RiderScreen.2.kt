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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.delivery.Job

// ─── 수락 화면 ───
@Composable
internal fun OpenCard(j: Job, now: Long, onAccept: () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // 1) 수수료를 가장 크게
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the fee all spare width, pushing the readiness text to the
                // right edge.
                Text(won(j.fee), Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Zero or negative minutes, including a readyAt already past, shows "음식 준비됨"
                // instead of a countdown.
                val m = minutesUntil(j.readyAt, now)
                Text(
                    if (m > 0) "음식 ${m}분 뒤 준비" else "음식 준비됨",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }
            // 2) 가게 (이름·주소·거리)
            Text("🏪 ${j.storeName}" + (if (j.storeKm >= 0) " · 여기서 ${j.storeKm}km" else ""), fontWeight = FontWeight.SemiBold)
            // A blank address adds no row, so the spacedBy column leaves no empty gap.
            if (j.storeAddr.isNotBlank()) Text(j.storeAddr, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // 3) 목적지 (지역 + 가게기준 거리)
            val place = j.area.ifBlank { "배달지" }
            // A negative destKm drops the distance suffix, and a blank area falls back to the
            // generic "배달지" label.
            Text("📍 $place" + (if (j.destKm >= 0) " · 가게에서 ${j.destKm}km" else ""), fontSize = 15.sp)
            Button(onClick = onAccept, Modifier.fillMaxWidth().height(50.dp)) {
                Text("수락", fontWeight = FontWeight.Bold)
            }
        }
    }
}
