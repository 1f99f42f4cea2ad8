/*
 * Turns shared or selected text into a numbered route value and hosts a Compose UI that picks a
 * registration, owner, rider or history screen from the stored role. take runs on creation and on
 * every later intent, writing into incoming, which the owner screen receives as its initial route.
 * Once a role exists, an effect asks for notification permission on Android 13 and later, starts
 * WatchService for an on-duty rider and calls Push.sync. Logging out from the settings dialog
 * clears the role, which brings back registration.
 */
package com.selsarel.delivery

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.selsarel.delivery.ui.DeliveryTheme
import com.selsarel.delivery.ui.HistoryScreen
import com.selsarel.delivery.ui.OwnerScreen
import com.selsarel.delivery.ui.RegisterScreen
import com.selsarel.delivery.ui.RiderScreen
import com.selsarel.delivery.ui.SettingsDialog

/**
 * A route arrives either as shared plain text (ACTION_SEND) or as a text
 * anywhere in the system (ACTION_PROCESS_TEXT). The sequence number makes
 * every new intent fresh even when the same address arrives twice in a row.
 */
class MainActivity : ComponentActivity() {

    /**
     * Being Compose state, a new pair written by take recomposes the owner screen; it stays null
     * until the first non-blank text arrives.
     */
    val incoming: MutableState<Pair<Int, String>?> = mutableStateOf(null)   // (seq, text)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        take(intent)
        setContent {
            DeliveryTheme {
                // The role is read from Profile once at first composition and again only when
                // registration reports done; logout sets it to empty without reading Profile.
                var role by remember { mutableStateOf(Profile.role(this@MainActivity)) }
                var settingsOpen by remember { mutableStateOf(false) }
                var historyOpen by remember { mutableStateOf(false) }

                // Back steps out of history before it can leave the app.
                BackHandler(enabled = historyOpen) { historyOpen = false }

                val notifPerm = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { }

                // Keyed on role, so the effect reruns after registration or logout; with an empty
                // role none of its branches act.
                LaunchedEffect(role) {
                    if (role.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                    if (role == "rider" && Profile.onDuty(this@MainActivity)) WatchService.start(this@MainActivity)
                    if (role.isNotEmpty()) Push.sync(this@MainActivity)
                }

                Surface(color = MaterialTheme.colorScheme.background) {
                    // History wins over the role screens only while a role exists, so a logout
                    // with history open falls through to registration.
                    if (historyOpen && role.isNotEmpty()) {
                        HistoryScreen(role = role, onBack = { historyOpen = false })
                    } else when (role) {
                        "owner" -> OwnerScreen(
                            initialRoute = incoming.value,
                            onSettings = { settingsOpen = true },
                            onHistory = { historyOpen = true }
                        )
                        "rider" -> RiderScreen(
                            onSettings = { settingsOpen = true },
                            onHistory = { historyOpen = true }
                        )
                        else    -> RegisterScreen(
                            onDone = { role = Profile.role(this@MainActivity) }
                        )
                    }
                }

                // Drawn after the Surface, so the dialog appears over whichever screen is showing.
                if (settingsOpen) {
                    SettingsDialog(
                        onDismiss = { settingsOpen = false },
                        onLogout = { settingsOpen = false; role = "" }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    private fun take(intent: Intent?) {
        val text = when (intent?.action) {
            Intent.ACTION_SEND ->
                intent.getStringExtra(Intent.EXTRA_TEXT)

            Intent.ACTION_PROCESS_TEXT ->
                intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()

            else -> null
        }
        // The counter only grows: a first text yields (1, text) and the same text again yields (2,
        // text), so the pair still changes. Missing or blank text leaves the state untouched.
        if (!text.isNullOrBlank()) incoming.value = (incoming.value?.first ?: 0) + 1 to text
    }
}
