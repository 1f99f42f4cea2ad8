package com.selsarel.delivery

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selsarel.delivery.stub.Backend
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app as its user runs it: MainActivity against the backend stand-in, the device played by Robolectric. */
@RunWith(AndroidJUnit4::class)
abstract class AppBase {
    @get:Rule val rule = createEmptyComposeRule()
    val backend = Backend()
    val ctx: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startBackend() { System.setProperty("delivery.api", backend.start().url) }
    @After fun stopBackend() = backend.stop()

    /** The device stands at (lat, lng), with location allowed. */
    fun at(lat: Double, lng: Double) {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** An account made through the stand-in's own API; its reply's `me`. */
    fun account(role: String, name: String, phone: String, vararg more: Pair<String, Any>): JSONObject =
        backend.handle(JSONObject(mapOf("action" to "register", "role" to role, "name" to name, "phone" to phone, "agreed" to true) + more))
            .getJSONObject("me")

    fun call(me: JSONObject, action: String, vararg p: Pair<String, Any>): JSONObject =
        backend.handle(JSONObject(mapOf("action" to action, "token" to me.getString("token")) + p))

    /** Signs [me] in on this device, then starts the app. */
    fun launch(me: JSONObject? = null, intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        me?.let { Profile.save(ctx, it) }
        return ActivityScenario.launch(intent)
    }

    fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the clickable node holding [text] once it shows, scrolled into view where it sits in a scrolling screen (not in a dialog). */
    fun click(text: String) {
        val node = hasClickAction() and hasText(text, substring = true)
        rule.waitUntil(10_000) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(node).apply { runCatching { performScrollTo() } }.performClick()
    }
}
