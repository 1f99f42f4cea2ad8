// The start: the host's part of running the app here, not the app's code. Robolectric plays the
// device and needs a JUnit runner, so this class launches the real MainActivity under it, against
// the backend stand-in (stubs/backend), optionally with a text shared to the app (-Dshare=...),
// prints the screen's text and, where native graphics run (x86), writes target/start.png.
package com.selsarel.delivery.start

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selsarel.delivery.MainActivity
import com.selsarel.delivery.stub.Backend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val backend = Backend().start()
        System.setProperty("delivery.api", backend.url)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("share")?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForIdle()
            println(rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                val png = File("target/start.png")
                png.outputStream().use { out ->
                    rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                println("screenshot: ${png.absolutePath}")
            }
        }
        backend.stop()
    }
}
