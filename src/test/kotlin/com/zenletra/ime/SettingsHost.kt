package com.zenletra.ime

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for the settings start: starts SettingsActivity, or AiCustomizationActivity at
 * [aiSection] (AiCustomizationActivity.SECTION_*) when given, lets the stored settings arrive,
 * writes the window as target/screenshots/[screenshotName].png and closes the activity. The caller
 * runs under Robolectric with @GraphicsMode(NATIVE).
 */
fun launchSettings(screenshotName: String, aiSection: String? = null): File {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // The settings screen starts the update work; on a device WorkManager is started by then.
    if (!WorkManager.isInitialized()) WorkManagerTestInitHelper.initializeTestWorkManager(context)
    val controller = if (aiSection == null) {
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
    } else {
        val intent = Intent(context, AiCustomizationActivity::class.java)
            .putExtra(AiCustomizationActivity.EXTRA_SECTION, aiSection)
        Robolectric.buildActivity(AiCustomizationActivity::class.java, intent).setup()
    }
    // The DataStore answers on its own thread; give its first values time to reach the screen.
    repeat(10) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idle()
    }
    val view = controller.get().window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val out = File("target/screenshots/$screenshotName.png")
    out.parentFile!!.mkdirs()
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    controller.pause().stop().destroy()
    shadowOf(Looper.getMainLooper()).idle()
    return out
}
