package com.selsarel.delivery

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Test

class HistoryTest : AppBase() {
    private fun owner(store: String, addr: String) = account("owner", "박사장", "02-123-4567", "storeName" to store, "storeAddr" to addr)
    private val mokdong = owner("목동분식", "서울특별시 양천구 목동동로 81")

    private fun deliver(o: JSONObject, r: JSONObject, fee: Int) {
        val id = call(o, "create", "address" to "서울특별시 양천구 목동동로 233", "area" to "목동", "fee" to fee,
            "destLat" to 37.525, "destLng" to 126.87).getJSONObject("job").getString("id")
        call(r, "accept", "id" to id)
        call(r, "update", "id" to id, "status" to "picked")
        call(r, "update", "id" to id, "status" to "done")
    }

    private fun monthStepsAndBack(home: String) {
        rule.onNodeWithText("▶").assertIsNotEnabled()
        rule.onNodeWithText("◀").performClick()
        val prev = Calendar.getInstance().apply { set(Calendar.DATE, 1); add(Calendar.MONTH, -1) }.time
        waitFor(SimpleDateFormat("yyyy년 M월", Locale.KOREA).format(prev))
        waitFor("이 달에 끝낸 배달이 없어요.")
        rule.onNodeWithText("▶").assertIsEnabled()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(home)
    }

    private lateinit var scenario: androidx.test.core.app.ActivityScenario<MainActivity>
    private val today get() = SimpleDateFormat("M월 d일 (E)", Locale.KOREA).format(Date())

    @Test fun riderMonthByStore() {
        val r = account("rider", "김라이더", "010-2222-3333")
        val gangseo = owner("강서치킨", "서울특별시 강서구 공항대로 396")
        deliver(mokdong, r, 3000); deliver(gangseo, r, 4000); deliver(mokdong, r, 2000)
        scenario = launch(r)
        click("기록"); waitFor("배달 3건")
        rule.onNodeWithText("9,000원").assertExists()
        rule.onNodeWithText("목동분식").assertExists()
        rule.onNodeWithText("2건 · 5,000원").assertExists()
        rule.onNodeWithText("강서치킨").assertExists()
        rule.onNodeWithText("1건 · 4,000원").assertExists()
        rule.onNodeWithText("$today · 3건 · 9,000원").assertExists()
        monthStepsAndBack("배달 요청")
    }

    @Test fun ownerMonthByRider() {
        val kim = account("rider", "김라이더", "010-2222-3333")
        val lee = account("rider", "이라이더", "010-4444-5555")
        deliver(mokdong, kim, 3000); deliver(mokdong, lee, 3500)
        scenario = launch(mokdong)
        click("기록"); waitFor("이용 내역")
        waitFor("배달 2건")
        rule.onNodeWithText("6,500원").assertExists()
        rule.onNodeWithText("010-4444-5555").assertExists()
        rule.onNodeWithText("1건 · 3,500원").assertExists()
        rule.onNodeWithText("$today · 2건 · 6,500원").assertExists()
        monthStepsAndBack("목동분식 사장님")
    }
}
