/*
 * Checks that the voice model download worker fetches a model set from the stub server, checks
 * each file's SHA-256 digest, refuses a set with an altered file, resumes a partly downloaded
 * file, and installs the set, and that an installed model then decodes microphone audio offline.
 * serveModelSet writes four seeded random files into the served folder and fills the companion's
 * served list, which ServedModelWorker hands to its store, so it must run before any worker is
 * built. Each test gets a WorkManager on a synchronous executor, and the delegate is cleared after
 * it.
 */
package com.zenletra.ime

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenletra.stubs.server.StubServer
import java.io.File
import java.lang.reflect.Proxy
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VoiceModelDownloadTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The keyboard's model download worker over a model set the stand-in serves: the set is the store's parameter. */
    class ServedModelWorker(context: Context, parameters: WorkerParameters) : VoiceModelDownloadWorker(context, parameters) {
        override val notificationId = 13499
        override val modelTitle = "测试语音模型"
        override val preparationText = "正在准备测试语音模型"
        // Uses the same directory as the store serveModelSet returns, so the test reads exactly
        // what the worker installs.
        override fun modelStore() = VoiceBaseModelStore(File(applicationContext.noBackupFilesDir, "served-voice-model"), served)
    }

    companion object {
        /**
         * The worker is built from only a Context and WorkerParameters, so the artifact list
         * reaches it through this shared field.
         */
        var served: List<VoiceModelArtifact> = emptyList()
    }

    @After
    fun resetWorkManager() {
        // Drops the WorkManager instance that serveModelSet installed so it does not carry into
        // the next test.
        @Suppress("RestrictedApi")
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * The same host and path as the base URL each served artifact names.
     */
    private val folder get() = File(StubServer.files, "models.example/downloads/voice/served-set")
    /**
     * Fixed seeds make the bytes the same on every run; the insertion order is the order the
     * artifacts are listed in.
     */
    private val contents = linkedMapOf(
        "encoder.int8.onnx" to Random(1).nextBytes(200_000),
        "decoder.onnx" to Random(2).nextBytes(50_000),
        "joiner.int8.onnx" to Random(3).nextBytes(30_000),
        "tokens.txt" to "<blk> 0\n你 1\n好 2\n".toByteArray(),
    )

    /** The stand-in serves the model set; the returned store is the one the test worker installs into. */
    private fun serveModelSet(): VoiceBaseModelStore {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        StubServer.start()
        folder.mkdirs()
        contents.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        // Digests are taken from the true bytes here, so a file altered afterwards no longer
        // matches its artifact.
        served = contents.map { (name, bytes) ->
            VoiceModelArtifact(name, bytes.size.toLong(), sha256(bytes), "https://models.example/downloads/voice/served-set")
        }
        return VoiceBaseModelStore(File(context.noBackupFilesDir, "served-voice-model"), served)
    }

    @Test
    fun aServedModelSetIsResumedVerifiedAndInstalledAndAnAlteredFileIsRefused() = runBlocking {
        val store = serveModelSet()

        // One byte of the decoder altered on the way: it fails its digest and nothing is installed.
        File(folder, "decoder.onnx").writeBytes(contents.getValue("decoder.onnx").copyOf().also { it[7] = (it[7] + 1).toByte() })
        // One bad digest fails the whole set: the store reports nothing installed.
        assertTrue(TestListenableWorkerBuilder<ServedModelWorker>(context).build().doWork() is ListenableWorker.Result.Failure)
        assertFalse(store.isInstalled())

        // The true files, with the joiner's head left by a cut download: resumed from there, verified, installed.
        File(folder, "decoder.onnx").writeBytes(contents.getValue("decoder.onnx"))
        // Keeps the first 12,000 of the joiner's 30,000 bytes as a leftover part file, leaving
        // 18,000 to be fetched.
        File(store.directory, "pending/joiner.int8.onnx.part").writeBytes(contents.getValue("joiner.int8.onnx").copyOf(12_000))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<ServedModelWorker>(context).build().doWork())
        assertTrue(store.isFullyVerified())
        // A byte-for-byte match of all 30,000 bytes shows the kept head and the fetched tail were
        // joined in order.
        assertArrayEquals(contents.getValue("joiner.int8.onnx"), store.withVerifiedModels { it.joiner.readBytes() })
    }

    @Test
    fun anInstalledModelDictatesOfflineWhatTheMicrophoneHears() = runBlocking {
        val store = serveModelSet()
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<ServedModelWorker>(context).build().doWork())
        // Grants the microphone permission on Robolectric's application shadow before any
        // recording starts.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The device's audio service, as far as the recorder asks it: no other app silences this recording.
        val audioService = Class.forName("android.media.IAudioService")
        // The proxy answers getActiveRecordingConfigurations with an empty list and returns null
        // for every other method.
        ReflectionHelpers.setStaticField(
            Class.forName("android.media.AudioRecordingMonitorImpl"), "sService",
            Proxy.newProxyInstance(audioService.classLoader, arrayOf(audioService)) { _, method, _ ->
                if (method.name == "getActiveRecordingConfigurations") emptyList<Any>() else null
            },
        )
        // The stand-in engine reads one UTF-16 unit a sample; the microphone hears the words, then silence.
        val heard = "你好世界".map { it.code.toShort() }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var position = 0
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Past the four samples, getOrElse gives 0. A read of 256, for example, gets the
                // four character codes and then 252 zeros. The full size is always reported as
                // read.
                repeat(size) { buffer[offset + it] = heard.getOrElse(position++) { 0 } }
                return size
            }
        })
        val control = EmbeddedVoiceControl()
        val partials = CopyOnWriteArrayList<String>()
        // The first partial also sets control.stopped, so run returns after one decoded text, and
        // verifyModels throws unless the store is fully verified.
        val session = EmbeddedVoiceSession(
            control = control,
            createDecoder = { SherpaVoiceDecoder(context, store) },
            createAudio = { AndroidVoiceAudio(context) },
            clockMillis = System::currentTimeMillis,
            idle = { Thread.sleep(8) },
            onReady = {},
            onLevel = {},
            onPartial = { partials += it; control.stopped.set(true) },
            verifyModels = { check(store.isFullyVerified()) },
        )
        assertEquals("你好世界", session.run())
        assertEquals("你好世界", partials.first())
    }

    /**
     * Lowercase hex, two digits per byte, so 64 characters for a SHA-256 digest.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
