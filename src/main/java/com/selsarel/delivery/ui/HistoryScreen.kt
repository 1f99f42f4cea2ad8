/*
 * Shows one month of finished deliveries from either the rider or the owner side. A month Calendar
 * held in Compose state is turned into a "yyyy-MM" key, and that key drives a LaunchedEffect which
 * clears the old data, calls Api.call with "history", and stores the parsed items. While items is
 * null the layout shows the error or a loading line and stops there. Otherwise it draws a total
 * card, per-name subtotals sorted by fee, and every item grouped under its day.
 */
package com.selsarel.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selsarel.delivery.Api
import com.selsarel.delivery.ApiError

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * 배달 내역.
 * 월을 넘기며 건수·배달비 합계와 이름별 소계, 전체 목록을 보여준다.
 */
@Composable
fun HistoryScreen(role: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Any role other than "rider" is treated as the owner side, both in the request payload and in
    // every label.
    val isRider = role == "rider"
    // 보고 있는 달 (1일로 맞춘다)
    var month by remember { mutableStateOf(Calendar.getInstance().apply { set(Calendar.DATE, 1) }) }
    var items by remember { mutableStateOf<List<Item>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    val ymKey = SimpleDateFormat("yyyy-MM", Locale.KOREA).format(month.time)
    val nowKey = SimpleDateFormat("yyyy-MM", Locale.KOREA).format(Date())

    // The effect is keyed on the month string, not the Calendar, so it restarts only when the
    // month changes, and Compose cancels the previous fetch when that happens.
    LaunchedEffect(ymKey) {
        items = null
        error = null
        // Only ApiError becomes the shown message; any other exception is not caught here.
        try {
            val payload = JSONObject().put("month", ymKey).put("as", if (isRider) "rider" else "owner")
            val r = Api.call(ctx, "history", payload)
            // A missing "items" array gives a range of length 0, so items becomes an empty list
            // rather than staying null, and arr!! only runs when arr is present.
            val arr = r.optJSONArray("items")
            items = (0 until (arr?.length() ?: 0)).map { i ->
                val o = arr!!.getJSONObject(i)
                // The opt* readers fall back to "" for missing strings and 0 for missing numbers,
                // so an incomplete entry still yields an Item.
                Item(o.optString("id"), o.optLong("doneAt"), o.optInt("fee"),
                    o.optString("area"), o.optString("name"), o.optString("phone"))
            }
        } catch (e: ApiError) { error = e.message }
    }

    Column(Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("◀ 뒤로") }
            Text(if (isRider) "배달 내역" else "이용 내역",
                fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }

        // 월 넘기기
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A cloned Calendar is assigned instead of mutating the current one, so the state
            // holds a new, unequal object and the change is observed.
            TextButton(onClick = { month = (month.clone() as Calendar).apply { add(Calendar.MONTH, -1) } }) { Text("◀") }
            Text(SimpleDateFormat("yyyy년 M월", Locale.KOREA).format(month.time), Modifier.weight(1f),
                textAlign = TextAlign.Center, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Zero-padded "yyyy-MM" strings sort in time order, so forward paging is enabled only
            // while the shown month is earlier than the current month.
            TextButton(onClick = { month = (month.clone() as Calendar).apply { add(Calendar.MONTH, 1) } },
                enabled = ymKey < nowKey) { Text("▶") }
        }

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val list = items
        // Returning from the Column lambda here ends the layout after the loading text or the
        // error line.
        if (list == null) {
            if (error == null) Text("불러오는 중…")
            return@Column
        }

        val total = list.sumOf { it.fee }
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text("배달 ${list.size}건", fontSize = 16.sp)
                Text(if (list.isEmpty()) "0원" else won(total),
                    fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text(if (isRider) "가게에서 받을 배달비 합계" else "라이더에게 줄 배달비 합계", fontSize = 13.sp)
            }
        }
        if (list.isEmpty()) { InfoBox("이 달에 끝낸 배달이 없어요."); return@Column }

        // 이름별 소계
        Label(if (isRider) "가게별" else "라이더별")
        data class Sub(val name: String, val phone: String, val count: Int, val fee: Int)
        // Rows are grouped by the name and phone pair, so one name with two phones gives two rows.
        // For example, fees of 3000 and 4000 under one pair give count 2 and fee 7000.
        list.groupBy { it.name to it.phone }.entries
            .map { (k, v) -> Sub(k.first, k.second, v.size, v.sumOf { it.fee }) }
            .sortedByDescending { it.fee }
            .forEach { s ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(s.name.ifBlank { "이름 없음" }, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        if (s.phone.isNotBlank()) Text(s.phone, fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text("${s.count}건 · ${won(s.fee)}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The call button only appears when a phone is present, matching the phone
                    // line above it.
                    if (s.phone.isNotBlank()) TextButton(onClick = { dial(ctx, s.phone) }) { Text("전화") }
                }
                HorizontalDivider()
            }

        // 전체 목록 — 날짜별로 묶는다
        Spacer(Modifier.height(4.dp))
        Label("전체 목록")
        val dayFmt = SimpleDateFormat("M월 d일 (E)", Locale.KOREA)
        // groupBy keeps keys in first-seen order, so day headers and the rows under them follow
        // the order in which the server returned the items.
        list.groupBy { dayFmt.format(Date(it.doneAt)) }.forEach { (day, rows) ->
            Text("$day · ${rows.size}건 · ${won(rows.sumOf { it.fee })}",
                fontSize = 14.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            rows.forEach { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text("${hm(r.doneAt)}  ${r.name} · ${r.area}", Modifier.weight(1f), fontSize = 14.sp)
                    Text(won(r.fee), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Parsed from one JSON entry of the history response; doneAt is a millisecond timestamp passed to
 * Date and hm.
 */
private data class Item(
    val id: String, val doneAt: Long, val fee: Int,
    val area: String, val name: String, val phone: String
)
