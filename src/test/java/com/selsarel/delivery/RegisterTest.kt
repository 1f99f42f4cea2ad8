/*
 * Covers sign-up and sign-out from the first screen: choosing a role, filling that role's form,
 * the agreement toggle that gates the start button, and what Profile holds afterwards.
 */
package com.selsarel.delivery

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegisterTest : AppBase() {

    /**
     * With substring = true the label only has to contain the given words, so each label passed
     * must occur in just one editable field on the screen, because onNode fails when several nodes
     * match.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextInput(text)

    /**
     * Assumes the agreement is the form's only toggleable node; onNode fails if there are more.
     */
    private fun agree() = rule.onNode(isToggleable()).performScrollTo().performClick()

    @Test fun riderSignsUpAndIsOnDuty() {
        launch()
        waitFor("어떻게 쓰실 건가요?")
        click("라이더")
        type("이름", "김라이더")
        type("전화번호", "010-2222-3333")
        // Start stays disabled until the agreement is ticked, even with the name and phone filled
        // in.
        rule.onNodeWithText("시작하기").performScrollTo().assertIsNotEnabled()
        agree()
        rule.onNodeWithText("시작하기").assertIsEnabled()
        click("시작하기")
        waitFor("김라이더 라이더")
        rule.onNodeWithText("근무 중").assertExists()
        assertTrue(Profile.onDuty(ctx))
    }

    @Test fun ownerWithOnlyAStoreAddressGetsTheOwnerScreen() {
        launch()
        click("사장님")
        type("사장님 이름", "박사장")
        type("가게 전화번호", "02-123-4567")
        type("가게 이름", "목동분식")
        type("가게 주소", "서울특별시 양천구 목동동로 81")
        agree()
        click("시작하기")
        waitFor("목동분식 사장님")
        // No coordinates were typed, so the saved latitude 37.5165 can only have come from looking
        // up the typed store address.
        assertEquals(37.5165, Profile.me(ctx).getDouble("lat"), 1e-6)
    }

    @Test fun storeLocationFillsTheAddress() {
        // 37.5166, 126.8661 lies about 14 m from the point RiderTest gives for 목동동로 81, and the
        // test expects that road address to appear after the button.
        at(37.5166, 126.8661)
        launch()
        click("사장님")
        click("지금 가게 위치로")
        waitFor("목동동로 81")
    }

    @Test fun logoutReturnsToSignUpStartingFromTheSavedFields() {
        // Duty is switched on before launch so the test can see logout turn it off again.
        Profile.setOnDuty(ctx, true)
        launch(account("rider", "김라이더", "010-2222-3333"))
        click("설정")
        waitFor("010-2222-3333")
        click("로그아웃")
        waitFor("어떻게 쓰실 건가요?")
        assertFalse(Profile.onDuty(ctx))
        // Logout must also stop WatchService, the next service Robolectric recorded as stopped.
        assertEquals(WatchService::class.java.name, shadowOf(ctx).nextStoppedService.component!!.className)
        click("라이더")
        // Exact label match: the rider form must reopen already holding the name saved before
        // logout.
        rule.onNode(hasSetTextAction() and hasText("이름")).assert(hasText("김라이더"))
    }
}
