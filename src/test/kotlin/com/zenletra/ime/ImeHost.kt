package com.zenletra.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of running the keyboard, as Android does it: an activity with an EditText, the
 * keyboard service started on its input connection and shown in its own window.
 */
class ImeHost(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = EditorInfo.IME_ACTION_NONE, editorPackage: String? = null) {
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        .also { resetProcessSingletons() }
    val edit = EditText(activityController.get()).apply {
        this.inputType = inputType
        this.imeOptions = imeOptions
    }
    private val serviceController = Robolectric.buildService(AixKeyboardService::class.java).create()
    val service: AixKeyboardService = serviceController.get()

    init {
        activityController.get().setContentView(edit)
        edit.requestFocus()
        val info = EditorInfo()
        val connection = edit.onCreateInputConnection(info)!!
        info.packageName = editorPackage
        val method = service.onCreateInputMethodInterface() as InputMethod
        // InputMethod.attachToken needs a display area that Robolectric lacks; the IME window takes
        // its token through the hidden SoftInputWindow.setToken instead.
        Class.forName("android.inputmethodservice.SoftInputWindow")
            .getDeclaredMethod("setToken", IBinder::class.java)
            .apply { isAccessible = true }
            .invoke(service.window, Binder())
        method.startInput(connection, info)
        service.showWindow(true)
        idle()
    }

    val keyboardView: ComposeView get() = findComposeView(service.window.window!!.decorView)!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Draws the keyboard into a PNG under target/screenshots. */
    fun screenshot(name: String): File {
        val view = keyboardView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File("target/screenshots/$name").also { file ->
            file.parentFile!!.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Runs the main looper until [condition] holds; fails after 20 s. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    fun close() {
        service.requestHideSelf(0)
        serviceController.destroy()
        activityController.pause().stop().destroy()
        idle()
    }

    private fun findComposeView(view: View): ComposeView? = when (view) {
        is ComposeView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findComposeView(view.getChildAt(it)) }
        else -> null
    }
}

/**
 * Robolectric keeps one class loader for the whole run but gives every test a new application and
 * new files, so the program's once-per-process instances must be dropped between tests.
 */
fun resetProcessSingletons() {
    listOf(
        SqliteCandidateStatisticsStore::class.java to "instance",
        SqlitePersonalLexiconStore::class.java to "shared",
        LexiconFeedbackRepository::class.java to "instance",
        AppUpdateRepository::class.java to "instance",
        AppUpdateInstallCoordinator::class.java to "instance",
    ).forEach { (type, field) ->
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
