/*
 * Walks the screenshot path that starts at the keyboard's AI toolbar. The keyboard starts
 * ChatImageAnalysisActivity, a picker result hands it a drawn PNG, and the recognized text, tagged
 * by bubble side, appears in an editable field. Confirming finishes the activity and leaves the
 * text in ChatImageResult.pending, which the keyboard takes when its window is shown again.
 * currentReplySource must then report an imported image that carries exactly that text.
 */
package com.zenletra.ime

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatImageAnalysisTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var host: ImeHost? = null

    /**
     * This runs even when an assertion fails. It closes the keyboard and clears the pending
     * result, so the result is not left for the next test.
     */
    @After
    fun tearDown() {
        host?.close()
        ChatImageResult.pending = null
    }

    @Test
    fun screenshotSidesBecomeTheReplySourceOfTheEditor() {
        // The host is stored in the field as well, so tearDown can close it.
        val host = ImeHost().also { host = it }
        compose.onNodeWithTag("toolbar_ai").performClick()
        compose.onNodeWithTag("ai_analyze_image").performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The keyboard starts the activity through the application, so the intent is read from
        // there and reused to build the activity below.
        assertEquals(ChatImageAnalysisActivity::class.java.name, started.component!!.className)

        // The photo picker hands back a content uri to a chat screenshot: the other side's bubble on
        // the left, the user's on the right.
        val png = chatScreenshot("明天一起吃饭吗", "好的周末见面")
        val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1")
        // The content resolver serves the PNG bytes whenever that uri is opened.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        val analysis = Robolectric.buildActivity(ChatImageAnalysisActivity::class.java, started).setup()
        val shadow = shadowOf(analysis.get())
        // The activity first asks for a picked image. Answering its request with RESULT_OK and the
        // uri plays the picker's part.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))

        val field = hasText("[右侧]", substring = true)
        // Recognition runs off the main thread. Each poll drains the main looper and sleeps
        // briefly, for at most 60 s, until some field holds the right-side tag.
        compose.waitUntil(60_000) {
            host.idle()
            Thread.sleep(50)
            compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty()
        }
        val recognized = compose.onNode(field).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        val lines = recognized.lines()
        // The left bubble is drawn higher, so its line must come first. Only a keyword from each
        // bubble is required, not the whole text.
        assertTrue(recognized, lines.first().startsWith("[左侧]") && "吃饭" in lines.first())
        assertTrue(recognized, lines.last().startsWith("[右侧]") && "周末" in lines.last())

        compose.onNodeWithText("校正并分析").performClick()
        assertTrue(analysis.get().isFinishing)
        // Back in the chat the keyboard shows again for the same editor and takes the text.
        host.service.hideWindow()
        host.service.showWindow(true)
        host.idle()
        assertNull(ChatImageResult.pending)
        // With every other input empty or false, the source is expected to be the imported image
        // with the confirmed text.
        val source = currentReplySource("", host.service.imageContext, host.service.importedReplyImage, "", "", false, false)!!
        assertEquals(ReplySourceKind.IMPORTED_IMAGE, source.kind)
        assertEquals(recognized, source.screenContext)
        analysis.pause().stop().destroy()
    }

    /**
     * Draws a 720x480 light grey screen. A white rounded bubble sits on the left half at y 60..130
     * and a green one on the right half at y 250..320, each with its text in black. The font is
     * read from a fixed system path, so that font must be installed; createFont throws otherwise.
     */
    private fun chatScreenshot(left: String, right: String): ByteArray {
        val image = BufferedImage(720, 480, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(237, 237, 237)
        g.fillRect(0, 0, 720, 480)
        g.font = Font.createFont(Font.TRUETYPE_FONT, File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc")).deriveFont(34f)
        g.color = Color.WHITE
        g.fillRoundRect(30, 60, 330, 70, 16, 16)
        g.color = Color(149, 236, 105)
        g.fillRoundRect(360, 250, 330, 70, 16, 16)
        g.color = Color.BLACK
        g.drawString(left, 50, 108)
        g.drawString(right, 390, 298)
        g.dispose()
        // The image is encoded as PNG bytes for the content resolver to serve.
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
