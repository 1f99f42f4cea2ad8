/*
 * Drives the owner's side of the app: each test passes the owner account to launch, sometimes with
 * text shared in by an intent, fills or checks form fields found by their labels, and then reads
 * the owner's jobs back through call(owner, "ownerJobs") to confirm what the screen posted. JUnit
 * builds a fresh test instance per method, so the lazy owner account is made at most once per
 * test, and every test uses the same store name, phone and address.
 */
package com.selsarel.delivery

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OwnerTest : AppBase() {

    private val owner by lazy {
        account("owner", "박사장", "02-123-4567", "storeName" to "목동분식", "storeAddr" to "서울특별시 양천구 목동동로 81")
    }

    /**
     * Builds the same ACTION_SEND text/plain intent another app would send when sharing text,
     * aimed straight at MainActivity.
     */
    private fun share(text: String) = Intent(ctx, MainActivity::class.java)
        .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /**
     * hasText matches the whole text here, not a part of it, so field("주소") finds only the address
     * field and never "상세 주소 (동·호)"; it scrolls first because the field may lie below the visible
     * part of the form.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    @Test fun sharedOrderIsSplitCheckedAndPosted() {
        launch(owner, share("주소: 서울특별시 양천구 목동서로 130\n상세: 101동 202호\n연락처: 010-1234-5678"))
        // The check mark before the road address shows the address line of the shared text was
        // recognised and looked up; the labelled detail and phone lines must land in their own
        // fields.
        waitFor("✅ 서울특별시 양천구 목동서로 130")
        field("상세 주소 (동·호)").assert(hasText("101동 202호"))
        field("손님 전화").assert(hasText("010-1234-5678"))
        field("배달비 (원) · 배달비 미정").performTextInput("3500")
        click("배달 요청 올리기")
        waitFor("라이더 찾는 중")
        // The owner has posted only this one job, so index 0 is it.
        val job = call(owner, "ownerJobs").getJSONArray("jobs").getJSONObject(0)
        assertEquals(3500, job.getInt("fee"))
        // The area keeps the district and road name from "서울특별시 양천구 목동서로 130", dropping the city
        // and the building number.
        assertEquals("양천구 목동서로", job.getString("area"))
        assertEquals(37.5195, job.getDouble("destLat"), 1e-6)
        // After a successful post the address field must be empty again.
        field("주소").assert(hasText(""))
    }

    @Test fun laterTextForTheSameOrderIsMerged() {
        launch(owner, share("서울특별시 양천구 목동서로 130\n101동 202호")).onActivity {
            // The second text goes to the activity that is already open, as PROCESS_TEXT through
            // onNewIntent; the request field must fill while the detail from the first share
            // stays, so the two texts are merged rather than replaced.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_PROCESS_TEXT)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "요청사항: 문 앞에 두고 벨 눌러 주세요"))
        }
        waitFor("✅")
        field("요청사항").assert(hasText("문 앞에 두고 벨 눌러 주세요"))
        field("상세 주소 (동·호)").assert(hasText("101동 202호"))
    }

    @Test fun unknownAddressIsNotFound() {
        launch(owner)
        field("주소").performTextInput("서울특별시 양천구 없는길 999")
        waitFor("주소를 못 찾았어요")
    }

    @Test fun ownerFollowsTheRiderAndCancels() {
        // The job is created and accepted through direct calls, and the rider reports a position,
        // so the owner's screen opens on an accepted job with a known rider location.
        val id = call(owner, "create", "address" to "서울특별시 양천구 목동서로 130", "fee" to 3000,
            "readyAt" to System.currentTimeMillis(), "destLat" to 37.5195, "destLng" to 126.8640).getJSONObject("job").getString("id")
        val rider = account("rider", "김라이더", "010-2222-3333")
        call(rider, "accept", "id" to id)
        call(rider, "loc", "lat" to 37.525, "lng" to 126.87)
        launch(owner)
        waitFor("김라이더 라이더 · 010-2222-3333")
        // Worked: the rider at 37.525, 126.87 is about 0.8 km from the destination 37.5195,
        // 126.8640, and about 1.0 km from the store, taking the point 37.5165, 126.866 that
        // RiderTest uses for 목동동로 81.
        waitFor("가게까지 1.0km · 배달지까지 0.8km")
        click("📞 라이더 전화")
        // The dial URI keeps only the digits of "010-2222-3333".
        assertEquals("tel:01022223333", shadowOf(ctx).nextStartedActivity.data.toString())
        click("🛵 라이더 위치")
        // Only the start of the geo URI is checked, so anything after the coordinates may vary.
        assertEquals(true, shadowOf(ctx).nextStartedActivity.data.toString().startsWith("geo:37.525,126.87"))
        click("요청 취소")
        click("네, 취소해요")
        waitFor("취소됨")
        assertEquals("canceled", call(owner, "ownerJobs").getJSONArray("jobs").getJSONObject(0).getString("status"))
    }
}
