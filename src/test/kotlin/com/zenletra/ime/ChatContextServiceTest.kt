/*
 * Drives ChatContextService with a hand-built accessibility tree of a chat screen, then reads the
 * result through KeyboardContext.visibleChat. Before consent nothing is read; after consent the
 * same event yields a partner key and a transcript tagged by side. Consent is given by clicking
 * through the real SettingsActivity, so each test first needs a synchronous test WorkManager and
 * fresh process singletons. The last step opens the keyboard in the chat's package and expects its
 * AI reply to come from the live chat rather than the clipboard.
 */
package com.zenletra.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenletra.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat window of another app, read by the accessibility service once the settings' consent is given. */
@RunWith(RobolectricTestRunner::class)
class ChatContextServiceTest {
    /**
     * An empty rule launches nothing itself; it finds the compose content of the SettingsActivity
     * and the keyboard window that the test starts on its own.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Every node claims the chat package and is visible. Only its screen bounds tell the service
     * where it sits, so the tree below places the title, the bubbles and the input purely by
     * coordinates.
     */
    private fun node(text: String?, left: Int, top: Int, right: Int, bottom: Int): AccessibilityNodeInfo =
        AccessibilityNodeInfo.obtain().apply {
            packageName = "com.example.chat"
            this.text = text
            isVisibleToUser = true
            setBoundsInScreen(Rect(left, top, right, bottom))
        }

    // The consent is given in the settings screen, which starts the update work.
    @Before
    fun startWorkManager() {
        // A synchronous executor runs any work the settings screen enqueues inline, on the calling
        // thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // The reset comes before the stub server starts, so stores created during this test bind
        // to this test's application and files.
        resetProcessSingletons()
        StubServer.start()
    }

    @After
    fun resetWorkManager() {
        // Clearing the delegate leaves later tests without this test's WorkManager.
        // Launcher.settings, for one, only initializes a new one when WorkManager.isInitialized()
        // is false.
        @Suppress("RestrictedApi")
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun visibleBubblesBecomeTheLiveChatSourceOnlyAfterConsent() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val service = Robolectric.setupService(ChatContextService::class.java)
        val width = service.resources.displayMetrics.widthPixels
        val root = node(null, 0, 0, width, 800)
        // With a width of 720 the layout is: the title centered at x 240..480 near the top, left
        // bubbles at 20..320, the right bubble at 400..700, and an editable input across the
        // bottom. The input must stay out of the transcript.
        listOf(
            node("小林", width / 3, 10, width * 2 / 3, 50),
            node("今晚有空吗", 20, 100, width / 2 - 40, 140),
            node("有的，几点？", width / 2 + 40, 160, width - 20, 200),
            node("七点老地方见", 20, 220, width / 2 - 40, 260),
            node("好", 20, 700, width - 20, 760).apply { isEditable = true },
        ).forEach { shadowOf(root).addChild(it) }
        shadowOf(service).setRootInActiveWindow(root)
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = "com.example.chat" }

        // Without consent the event is handled, but no chat is kept for the package.
        service.onAccessibilityEvent(event)
        assertNull(KeyboardContext.visibleChat(context, "com.example.chat"))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        compose.onNodeWithText("聊天上下文辅助").performScrollTo().performClick()
        compose.onNodeWithText("同意并继续").performClick()
        compose.waitForIdle()
        // Agreeing is expected to open the system accessibility settings, where the service gets
        // switched on.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(settings.get()).nextStartedActivity.action)
        settings.pause().stop().destroy()

        // This is the same event after consent. The centered top node becomes the partner, joined
        // to the package name, and the bubbles are ordered top to bottom and tagged by side.
        service.onAccessibilityEvent(event)
        val chat = KeyboardContext.visibleChat(context, "com.example.chat")!!
        assertEquals("com.example.chat|小林", chat.partnerKey)
        // Chats are keyed by package, so another app gets none.
        assertNull(KeyboardContext.visibleChat(context, "com.other.app"))
        assertEquals("[左侧] 今晚有空吗\n[右侧] 有的，几点？\n[左侧] 七点老地方见", chat.transcript)

        // The keyboard in that app answers the live chat, ahead of the clipboard.
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("chat", "剪贴板里的话"))
        // Clipboard text and a live chat are both present. editorPackage ties this keyboard to the
        // chat package.
        val host = ImeHost(editorPackage = "com.example.chat")
        try {
            compose.onNodeWithTag("toolbar_ai").performClick()
            compose.onNodeWithTag("ai_style_built_in_0").performClick()
            host.waitFor { host.edit.text.isNotEmpty() }
            // The expected reply quotes the last left-side bubble, not the clipboard text.
            assertEquals("收到「七点老地方见」，我来安排，放心。", host.edit.text.toString())
        } finally {
            // The service is destroyed in the finally block too, so it is torn down even when an
            // assertion fails.
            host.close()
            service.onDestroy()
        }
    }
}
