/*
 * Shared helpers for the rider and owner screens, in two groups. Small Compose pieces build the
 * screen header, labels, info boxes and a status badge whose colors depend on the job status
 * string. Plain functions format fees and times, and open the dialer or a map app through implicit
 * intents.
 */
package com.selsarel.delivery.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.delivery.Job
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun Label(text: String) = Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold)

// 라이더·사장님 화면 머리: 제목, 누구인지, 기록·설정 버튼
@Composable
fun Header(who: String, onHistory: () -> Unit, onSettings: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title column take all spare width, which pushes both buttons to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text("배달 요청", fontWeight = FontWeight.Bold, fontSize = 26.sp)
            Text(who, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        TextButton(onClick = onHistory) { Text("기록") }
        TextButton(onClick = onSettings) { Text("설정") }
    }
}

/** 둥근 상태 뱃지 */
@Composable
fun StatusChip(status: String) {
    // Only "open", "accepted", "picked" and "done" get their own colors; any other string falls to
    // the red pair. The label comes from Job.statusText, so a new status must be added in both
    // places.
    val (bg, fg) = when (status) {
        "open" -> Color(0xFFFFF1C2) to Color(0xFF6B4E00)
        "accepted" -> Color(0xFFD7E8FF) to Color(0xFF0B3D91)
        "picked" -> Color(0xFFCDEFE8) to Color(0xFF00513F)
        "done" -> Color(0xFFE2E2E2) to Color(0xFF333333)
        else -> Color(0xFFFFD9D6) to Color(0xFF8C1D18)
    }
    // RoundedCornerShape(50) means 50 percent, which gives pill-shaped ends.
    Surface(shape = RoundedCornerShape(50), color = bg) {
        Text(
            Job.statusText(status),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = fg,
            fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Zero or a negative fee shows the "배달비 미정" text, while 3500 becomes "3,500원".
 */
fun won(n: Int) = if (n > 0) "%,d원".format(n) else "배달비 미정"
fun hm(t: Long) = SimpleDateFormat("HH:mm", Locale.KOREA).format(Date(t))

/** 지금부터 t 까지 남은 분 (지났으면 0) */
fun minutesUntil(t: Long, now: Long = System.currentTimeMillis()): Long =
    ((t - now) / 60_000).coerceAtLeast(0L)

/** 전화 앱의 다이얼 화면을 번호(숫자만)와 함께 연다. */
fun dial(ctx: Context, phone: String) {
    if (phone.isBlank()) return
    try {
        // Only digits are kept, so "010-1234-5678" becomes "01012345678" and a leading '+' is
        // dropped. ACTION_DIAL only fills in the number, so no call is placed.
        val clean = phone.filter { it.isDigit() }
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")))
    } catch (e: Exception) {
        // 실패하면 조용히 무시
    }
}

/**
 * 지도 앱으로 목적지를 연다.
 * 좌표가 없으면 주소 텍스트(검색어)만으로 연다.
 */
fun openMap(ctx: Context, address: String, lat: Double = 0.0, lng: Double = 0.0) {
    // The non-greedy match removes each parenthesised note, so "역삼동 12 (2층)" becomes "역삼동 12".
    val q = address.replace(Regex("\\(.*?\\)"), "").trim() // 괄호 부연 제거
    // Only lat is tested, so a point with lat exactly 0.0 is searched by address text even if lng
    // is set.
    val uri = if (lat != 0.0) {
        // 좌표 + 주소 레이블
        val name = Uri.encode(q)
        Uri.parse("geo:$lat,$lng?q=$lat,$lng($name)")
    } else {
        // 좌표가 없으면 주소 텍스트로 검색
        Uri.parse("geo:0,0?q=${Uri.encode(q)}")
    }
    try {
        // When no app handles geo URIs, startActivity throws, and the toast is shown instead.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: Exception) {
        Toast.makeText(ctx, "지도 앱이 없어요", Toast.LENGTH_SHORT).show()
    }
}

fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()

@Composable
fun InfoBox(text: String, color: Color = MaterialTheme.colorScheme.surfaceVariant) = Surface(
    shape = RoundedCornerShape(14.dp), color = color
) { Text(text, modifier = Modifier.padding(12.dp), fontSize = 14.sp) }
