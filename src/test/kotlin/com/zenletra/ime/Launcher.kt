package com.zenletra.ime

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start commands (README): `keyboard` runs the keyboard against an EditText, taps the keys
 * named in -Dkeys (key tags without "key_", space-separated, e.g. "n i h a o space"), prints what
 * the editor then holds and writes a screenshot of the keyboard; `settings` opens SettingsActivity
 * (or, with -Dsection, AiCustomizationActivity at that section) and writes its screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun keyboard() {
        val host = ImeHost()
        try {
            System.getProperty("keys").orEmpty().split(' ').filter { it.isNotBlank() }.forEach { key ->
                compose.onNodeWithTag("key_$key").performClick()
                // A user's pause: the keyboard settles and the candidates of this key arrive.
                compose.waitForIdle()
                host.waitFor { !host.service.candidatesPending }
                compose.waitForIdle()
            }
            println("editor: ${host.edit.text}")
            println("screenshot: ${host.screenshot("keyboard.png").absolutePath}")
        } finally {
            host.close()
        }
    }

    @Test
    fun settings() {
        val section = System.getProperty("section")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The settings screen starts the update work; on a device WorkManager is started by then.
        if (!WorkManager.isInitialized()) WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val controller = if (section == null) {
            Robolectric.buildActivity(SettingsActivity::class.java).setup()
        } else {
            val intent = Intent(context, AiCustomizationActivity::class.java)
                .putExtra(AiCustomizationActivity.EXTRA_SECTION, section)
            Robolectric.buildActivity(AiCustomizationActivity::class.java, intent).setup()
        }
        // The DataStore answers on its own thread; give its first values time to reach the screen.
        repeat(10) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idle()
        }
        compose.waitForIdle()
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/${section?.lowercase() ?: "settings"}.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        controller.pause().stop().destroy()
        println("screenshot: ${out.absolutePath}")
    }
}
