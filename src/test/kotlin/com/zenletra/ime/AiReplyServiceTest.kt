package com.zenletra.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.view.inputmethod.EditorInfo
import android.text.InputType
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenletra.stubs.server.ReplyEndpoints
import com.zenletra.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The keyboard's AI panel against the stand-in reply backend. */
@RunWith(RobolectricTestRunner::class)
class AiReplyServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var host: ImeHost? = null
    private val actions = mutableListOf<Int>()

    @Before
    fun startServer() = StubServer.start()

    @After
    fun tearDown() {
        host?.close()
    }

    private fun open(imeOptions: Int = EditorInfo.IME_ACTION_SEND) = ImeHost(InputType.TYPE_CLASS_TEXT, imeOptions).also { opened ->
        host = opened
        opened.edit.setOnEditorActionListener { _, action, _ -> actions += action; true }
    }

    private fun tap(vararg tags: String) = tags.forEach { compose.onNodeWithTag(it).performClick() }

    private fun waitFor(condition: () -> Boolean) = host!!.waitFor(condition)

    @Test
    fun aCopiedChatLineGetsAReplyInTheChosenStyleAndSendSendsIt() {
        val host = open()
        ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("chat", "今晚一起吃饭吗？"))
        tap("toolbar_ai", "ai_style_built_in_0")
        waitFor { host.edit.text.isNotEmpty() }
        assertEquals("好呀，今晚一起吃饭，我来安排，放心。", host.edit.text.toString())
        tap("ai_send")
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), actions)
    }

    @Test
    fun aPolishReplacesTheTypedTextAndIsNotSent() {
        val host = open()
        host.service.setChineseMode(false)
        tap("key_h", "key_e", "key_l", "key_l", "key_o", "key_space", "key_w", "key_o", "key_r", "key_l", "key_d", "key_space")
        // The space shows the next words of "world"; closing them brings the toolbar back.
        tap("candidate_dismiss", "toolbar_ai", "ai_task_polish", "ai_style_built_in_1")
        waitFor { !host.service.rephraseBusy }
        assertEquals("Hello world.", host.edit.text.toString())
        assertEquals(emptyList<Int>(), actions)
    }

    @Test
    fun thePrivateDraftTakesTheKeysAndOnlyItsPolishReachesTheEditor() {
        val host = open()
        host.service.setChineseMode(false)
        tap("toolbar_ai", "ai_task_polish", "ai_polish_edit_draft", "key_o", "key_k", "key_space", "polish_draft_leave")
        assertEquals("", host.edit.text.toString())
        tap("ai_style_built_in_1")
        waitFor { !host.service.rephraseBusy }
        assertEquals("Ok.", host.edit.text.toString())
        assertEquals(emptyList<Int>(), actions)
    }

    @Test
    fun theOnlineSourcesAreAskedForPinyinReadingsAndFollowOnWords() {
        val host = open()
        host.service.setChineseMode(true)
        val before = ReplyEndpoints.requestCount()
        tap("key_n", "key_i", "key_h", "key_a", "key_o")
        // The stand-in's readings of "nihao" join the candidates.
        waitFor { ReplyEndpoints.requestCount() > before && "你好" in host.service.visibleCandidates }
        val asked = ReplyEndpoints.requestCount()
        tap("key_space")
        // The committed text is asked for its follow-on words.
        waitFor { ReplyEndpoints.requestCount() > asked }
        assertTrue(host.edit.text.isNotEmpty())
    }

    @Test
    fun sensitiveTextIsNeverSentToTheBackend() {
        val host = open()
        host.edit.setText("password: hunter22")
        host.edit.setSelection(host.edit.length())
        val requests = ReplyEndpoints.requestCount()
        tap("toolbar_ai", "ai_task_polish", "ai_style_built_in_1")
        waitFor { !host.service.rephraseBusy }
        assertEquals("生成失败，请重试。", host.service.aiStatus)
        assertEquals("password: hunter22", host.edit.text.toString())
        assertEquals(requests, ReplyEndpoints.requestCount())
    }

    @Test
    fun anOpenerPurposeInACustomSceneGivesAnOpener() {
        val store = AiCustomizationStore(ApplicationProvider.getApplicationContext())
        runBlocking { store.upsertOpenerScene(AiOpenerScene("colleague", "新同事", "刚认识的同事")).getOrThrow() }
        try {
            val host = open()
            waitFor { host.service.aiCustomization.openerScenes.isNotEmpty() }
            tap("toolbar_ai", "ai_task_opener", "ai_opener_category_interests", "ai_opener_scene_colleague", "ai_opener_purpose_0")
            waitFor { host.edit.text.isNotEmpty() }
            assertEquals("嗨～想和你聊聊音乐，就从「新同事：刚认识的同事」聊起吧，你觉得呢？", host.edit.text.toString())
            // Managing the scenes opens the customization screen on them.
            tap("ai_opener_scenes_settings")
            val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            assertEquals(AiCustomizationActivity.SECTION_OPENERS, started.getStringExtra(AiCustomizationActivity.EXTRA_SECTION))
        } finally {
            runBlocking { store.deleteOpenerScene("colleague") }
        }
    }
}
