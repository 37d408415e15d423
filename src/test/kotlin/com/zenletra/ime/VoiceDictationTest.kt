/*
 * Drives dictation through ImeHost, the keyboard's Compose UI and Robolectric's
 * ShadowSpeechRecognizer, checking what lands in the host's edit field. Each test first arranges
 * the microphone permission and a recognition service. It then starts voice input from the toolbar
 * or the space key, fires callbacks on the latest recognizer, and calls idle() so that posted work
 * runs before the assertions. The cases cover partial and segment results, falling back from the
 * on-device recognizer to the system service, and handing off to
 * ForegroundVoiceRecognitionActivity. They also cover asking for the permission through
 * SettingsActivity and preparing the offline model when no service exists.
 */
package com.zenletra.ime

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceDictationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Assigned as soon as a test builds its host, so tearDown closes it even if an assertion fails
     * first.
     */
    private var host: ImeHost? = null

    @After
    fun tearDown() {
        host?.close()
        @Suppress("RestrictedApi")
        WorkManagerImpl.setDelegate(null)
    }

    private fun tap(vararg tags: String) = tags.forEach { compose.onNodeWithTag(it).performClick() }

    /** A speech recognition service installed on the device, as the platform finds one. */
    private fun installSpeechService() {
        // Adds both the component and an intent filter for RecognitionService.SERVICE_INTERFACE; a
        // query on that action lists the service only when both are present.
        val service = ComponentName("com.example.speech", "com.example.speech.RecognizerService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    private fun heard(text: String) = Bundle().apply {
        // Results are read as a list under RESULTS_RECOGNITION; this one holds a single entry.
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /**
     * Each new recognizer becomes the latest, so call this only after the action that creates one.
     */
    private fun latestRecognizer(): ShadowSpeechRecognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /** The host editor in front again, as after another app's activity closed. */
    private fun ImeHost.returnToEditor() {
        // Hides the keyboard and idles, so the restart below arrives as a new input session.
        service.requestHideSelf(0)
        idle()
        val info = EditorInfo()
        // A new InputConnection from the edit field is passed to startInput, then the window is
        // shown, so the service receives the calls it gets when the editor returns.
        val connection = edit.onCreateInputConnection(info)!!
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        service.showWindow(true)
        idle()
    }

    @Test
    fun theMicDictatesPartialsAndSegmentsAndCommitsTheCleanedResultWhichUndoTakesBack() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        installSpeechService()
        val host = ImeHost().also { host = it }
        tap("toolbar_voice")
        // With the permission and a service present, the tap creates a recognizer at once.
        val speech = latestRecognizer()
        speech.triggerOnReadyForSpeech(Bundle())
        speech.triggerOnPartialResults(heard("嗯，你好"))
        host.idle()
        // A partial result appears only in the panel transcript, after the listening prefix.
        compose.onNodeWithTag("voice_panel_transcript").assertTextEquals("正在听… 嗯，你好")
        // A segment is final for its part: it is written into the editor while listening goes on.
        speech.triggerOnSegmentResults(heard("嗯，你好世界"))
        host.idle()
        assertEquals("嗯，你好世界", host.edit.text.toString())
        // Confirm ends listening; the session then closes with the end-of-segmented-session
        // callback.
        tap("voice_confirm")
        speech.triggerOnEndOfSegmentedSession()
        host.idle()
        // The final text lacks the leading 嗯，, so the commit replaces the segment already written
        // with the cleaned result.
        assertEquals("你好世界", host.edit.text.toString())
        // The recognizer is destroyed once the session ends.
        assertTrue(speech.isDestroyed)
        tap("voice_undo")
        // One undo removes the whole dictated text.
        assertEquals("", host.edit.text.toString())
    }

    @Test
    fun anOnDeviceFailureRetriesOnTheSystemServiceAndARefusedMicrophoneHandsOffToTheForeground() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        installSpeechService()
        val host = ImeHost().also { host = it }
        tap("toolbar_voice")
        // The first recognizer is the on-device one. A language error must make the service create
        // a second recognizer and destroy the first.
        val onDevice = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        shadowOf(onDevice).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
        val system = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertNotSame(onDevice, system)
        assertTrue(shadowOf(onDevice).isDestroyed)
        // The system service may not record behind another app's window: the foreground activity asks instead.
        shadowOf(system).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        // The hand-off is an activity started from the application, so it is read from the
        // application's shadow.
        val handoff = shadowOf(app).nextStartedActivity
        assertEquals(ForegroundVoiceRecognitionActivity::class.java.name, handoff.component!!.className)
        // Building the activity from the hand-off intent lets it start its RecognizerIntent
        // request during the test.
        val activity = Robolectric.buildActivity(ForegroundVoiceRecognitionActivity::class.java, handoff).setup().get()
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.intent.action)
        // Delivers the recognized text as the result; the activity finishes once it has it.
        shadowOf(activity).receiveResult(
            ask.intent,
            Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("你好世界")),
        )
        assertTrue(activity.isFinishing)
        // The text is written only after the keyboard is in front again.
        host.returnToEditor()
        assertEquals("你好世界", host.edit.text.toString())
    }

    @Test
    fun withoutTheMicrophoneTheSettingsScreenAsksForItAndListeningResumes() {
        installSpeechService()
        val host = ImeHost().also { host = it }
        tap("toolbar_voice")
        // Without the permission, the tap starts SettingsActivity with request_record_audio set
        // and creates no recognizer.
        val request = shadowOf(app).nextStartedActivity
        assertEquals("com.zenletra.ime.SettingsActivity", request.component!!.className)
        assertTrue(request.getBooleanExtra("request_record_audio", false))
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // After the grant, returning to the editor resumes listening, so a recognizer now exists
        // and its final result is committed.
        host.returnToEditor()
        latestRecognizer().triggerOnResults(heard("你好"))
        host.idle()
        assertEquals("你好", host.edit.text.toString())
    }

    @Test
    fun withoutASpeechServiceTheMicPreparesTheOfflineModel() {
        // A synchronous WorkManager queues the base model work in time for waitFor's check.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With on-device recognition unavailable and no service installed, the tap must queue the
        // model download instead of creating a recognizer.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        val host = ImeHost().also { host = it }
        tap("toolbar_voice")
        val workManager = WorkManager.getInstance(app)
        host.waitFor { workManager.getWorkInfosForUniqueWork(VOICE_BASE_MODEL_WORK).get().isNotEmpty() }
        // Searching the unmerged tree finds the tagged status node even when it sits inside a
        // merged parent.
        compose.onNodeWithTag("voice_panel_status", useUnmergedTree = true).assertTextEquals("离线语音正在准备，完成后再次点击麦克风")
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun holdingSpaceDictatesASlideUpLocksItHandsFreeAndASlideDownCancelsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        installSpeechService()
        val host = ImeHost().also { host = it }
        val space = compose.onNodeWithTag("key_space")
        // Holds space for 1000 ms, then drags up 60 dp before releasing, which must leave
        // listening LOCKED after the finger lifts.
        space.performTouchInput { down(center); advanceEventTime(1_000); moveBy(Offset(0f, -60.dp.toPx())); up() }
        host.idle()
        val locked = latestRecognizer()
        assertEquals(VoicePhase.LOCKED, host.service.voiceState.phase)
        locked.triggerOnSegmentResults(heard("锁定以后继续说"))
        // While locked, the toolbar mic ends the session, and the segment already heard stays in
        // the editor.
        tap("toolbar_voice")
        locked.triggerOnEndOfSegmentedSession()
        host.idle()
        assertEquals("锁定以后继续说", host.edit.text.toString())

        // The same hold with an 80 dp drag down cancels. A new recognizer is created and
        // destroyed, and the earlier text is left unchanged.
        space.performTouchInput { down(center); advanceEventTime(1_000); moveBy(Offset(0f, 80.dp.toPx())); up() }
        host.idle()
        val cancelled = latestRecognizer()
        assertNotSame(locked, cancelled)
        assertTrue(cancelled.isDestroyed)
        assertEquals("锁定以后继续说", host.edit.text.toString())
    }
}
