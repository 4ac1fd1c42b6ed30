/*
 * Starts the app once under Robolectric and saves a PNG of its settled first screen, so the UI can
 * be seen without a device.
 */
package com.seltatra.app

// The app's start here: launches the real MainActivity under Robolectric (no emulator exists) against
// the running Supabase stand-in and writes a PNG of what it shows. README: `mvn test -Dtest=Start`;
// -Demail=<address> starts it signed in as that person (their code is read from the stand-in's mailbox).

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // An empty -Demail= counts the same as none.
        launch(System.getProperty("email")?.takeIf { it.isNotBlank() })
        network(true) // Robolectric's default network has no internet capability
        // The capture waits for the session's ready flag and then for Compose to be idle, so the
        // picture shows the settled screen.
        compose.until { com.seltatra.app.data.AppSession.state.value.ready }
        compose.waitForIdle()
        // -Dscreen= chooses the output file; its folder is created if missing.
        val out = File(System.getProperty("screen") ?: "target/screens/start.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality value 100 has no effect.
        out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.absolutePath}")
    }
}
