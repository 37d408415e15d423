package com.zenletra.ime

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.zenletra.core.AiTask
import com.zenletra.core.OpenerCategory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiReplyKeyboardTest {
    // The app's manifest declares no ComponentActivity for createComposeRule to launch, so the
    // activity is built directly and the empty rule finds its compose root.
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun styleChipGeneratesSendFollowsCanSendAndTabsSwitchTask() {
        val events = mutableListOf<String>()
        val canSend = mutableStateOf(false)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent {
            MaterialTheme {
                AiReplyKeyboard(
                    "今晚一起吃饭吗", {}, null, false, { events += "generate:$it" }, "built_in_0",
                    { events += "start" }, null, { events += "select:$it" }, {}, {}, {}, { events += "send" }, {},
                    canSend.value, "发送", AiTask.REPLY, { events += "task:${it.wireName}" }, emptyList(), null, {}, {},
                    OpenerCategory.DAILY, {}, "成熟稳重", {}, {},
                    listOf(AiCustomStyle("built_in_0", "成熟稳重", "成熟稳重、可靠克制"), AiCustomStyle("mine", "俏皮", "俏皮一点")),
                    {},
                )
            }
        }

        compose.onNodeWithTag("ai_style_mine").performClick()
        assertEquals(listOf("select:mine", "start", "generate:mine"), events)

        compose.onNodeWithTag("ai_send").assertIsNotEnabled()
        canSend.value = true
        compose.onNodeWithTag("ai_send").assertIsEnabled().performClick()
        compose.onNodeWithTag("ai_task_polish").performClick()
        assertEquals(listOf("select:mine", "start", "generate:mine", "send", "task:polish"), events)
        activity.pause().stop().destroy()
    }
}
