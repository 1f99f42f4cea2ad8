/*
 * Drives the rider's side: stores and jobs are set up through direct backend calls, the screen is
 * launched for a rider, and the tests check the list filters, the job steps from accept to
 * delivery, the intents the buttons start, and the status the owner sees. Distances follow from
 * the two fixed points a and f, and soon() checks that a tap refreshes the list by itself.
 */
package com.selsarel.delivery

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RiderTest : AppBase() {
    private val a = 37.5165 to 126.8660  // 목동동로 81
    /**
     * Worked: 0.036° of latitude is about 4.0 km, and the 0.002° longitude difference adds almost
     * nothing, so a job at f is 4.0 km from a.
     */
    private val f = 37.5525 to 126.8680  // 공항대로 396, 4.0 km from a

    private fun owner(addr: String) = account("owner", "박사장", "02-123-4567", "storeName" to "목동분식", "storeAddr" to addr)
    private fun rider(name: String = "김라이더") = account("rider", name, "010-2222-3333")
    /**
     * Returns the new job's id; the store is wherever owner(addr) was registered, and the customer
     * is always at f.
     */
    private fun post(o: JSONObject, fee: Int) = call(o, "create", "address" to "서울특별시 강서구 공항대로 396", "detail" to "101호",
        "phone" to "010-5555-6666", "area" to "등촌동", "fee" to fee, "destLat" to f.first, "destLng" to f.second).getJSONObject("job").getString("id")
    private fun status(o: JSONObject) = call(o, "ownerJobs").getJSONArray("jobs").getJSONObject(0).getString("status")
    // done by the chip or button itself, well before the 5 s poll or the 10 s position loop (test clock)
    private fun soon(text: String) { val t = rule.mainClock.currentTime; waitFor(text); assertTrue(rule.mainClock.currentTime - t < 2_500) }
    private fun confirm(button: String) = rule.onNodeWithText(button).performClick()

    private fun opens(button: String, action: String, uri: String) {
        click(button)
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(action, i.action)
        // The URI is decoded so Korean address text compares as written.
        assertEquals(uri, Uri.decode(i.data.toString()))
    }

    @Test fun nearbyRequestsFollowRadiusAllAndPosition() {
        post(owner("서울특별시 강서구 공항대로 396"), 4000)
        at(a.first, a.second)
        launch(rider())
        // The first tap on 전체 shows the 4.0 km job and the second tap hides it; 5km shows it again
        // because 4.0 ≤ 5.
        click("전체"); waitFor("여기서 4.0km")
        click("전체"); soon("새 요청 0건")
        click("5km"); soon("여기서 4.0km")
        at(f.first, f.second)
        // After moving to f and refreshing, the store is 0.0 km away.
        click("위치 새로고침"); soon("여기서 0.0km")
    }

    @Test fun acceptPickUpDeliverWithMapsCallsAndTodaysTotal() {
        val o = owner("서울특별시 양천구 목동동로 81")
        val r = rider()
        // This earlier job is driven to done through calls, so today's total starts at 1 job and
        // 4,000 won before the screen takes the 3,000 won job; after delivery it reads 2 jobs and
        // 7,000 won.
        val old = post(o, 4000)
        call(r, "accept", "id" to old)
        call(r, "update", "id" to old, "status" to "picked")
        call(r, "update", "id" to old, "status" to "done")
        post(o, 3000)
        at(a.first, a.second)
        launch(r)
        click("수락"); waitFor("음식 픽업 완료")
        rule.onNodeWithText("오늘 끝낸 배달 1건 · 4,000원").assertExists()
        opens("📍 가게 지도", Intent.ACTION_VIEW, "geo:0,0?q=서울특별시 양천구 목동동로 81")
        // Dashes are dropped from "02-123-4567" in the dial URI.
        opens("📞 가게 전화", Intent.ACTION_DIAL, "tel:021234567")
        opens("📞 손님 전화", Intent.ACTION_DIAL, "tel:01055556666")
        // f's longitude 126.8680 appears as 126.868, the usual text form of that Double.
        opens("🧭 배송지 경로", Intent.ACTION_VIEW, "geo:37.5525,126.868?q=37.5525,126.868(서울특별시 강서구 공항대로 396)")
        click("음식 픽업 완료"); confirm("받았어요"); waitFor("전달 완료")
        assertEquals("picked", status(o))
        click("전달 완료"); confirm("배달 완료"); waitFor("오늘 끝낸 배달 2건 · 7,000원")
        assertEquals("done", status(o))
    }

    @Test fun lateAcceptShowsServerErrorAndReleaseReopens() {
        val o = owner("서울특별시 양천구 목동동로 81")
        val id = post(o, 3000)
        val other = rider("이라이더")
        at(a.first, a.second)
        launch(rider())
        waitFor("여기서 0.0km")
        // Another rider takes the job after this screen has listed it, so the tap below meets a
        // job that is no longer open.
        call(other, "accept", "id" to id)
        click("수락")
        // The toast carries the server's error text for a job that was already taken.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "이미 다른 라이더가 가져갔어요" }
        call(other, "update", "id" to id, "status" to "release")
        waitFor("여기서 0.0km")
        click("수락"); waitFor("오더 취소")
        click("오더 취소"); confirm("수락 취소"); waitFor("여기서 0.0km")
        // Releasing the accepted job puts it back to open for the owner.
        assertEquals("open", status(o))
    }
}
