package com.zenletra.ime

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
import java.security.MessageDigest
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

@RunWith(RobolectricTestRunner::class)
class VoiceModelDownloadTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The keyboard's model download worker over a model set the stand-in serves: the set is the store's parameter. */
    class ServedModelWorker(context: Context, parameters: WorkerParameters) : VoiceModelDownloadWorker(context, parameters) {
        override val notificationId = 13499
        override val modelTitle = "测试语音模型"
        override val preparationText = "正在准备测试语音模型"
        override fun modelStore() = VoiceBaseModelStore(File(applicationContext.noBackupFilesDir, "served-voice-model"), served)
    }

    companion object {
        var served: List<VoiceModelArtifact> = emptyList()
    }

    @After
    fun resetWorkManager() {
        @Suppress("RestrictedApi")
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun aServedModelSetIsResumedVerifiedAndInstalledAndAnAlteredFileIsRefused() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        StubServer.start()
        val folder = File(StubServer.files, "models.example/downloads/voice/served-set").apply { mkdirs() }
        val contents = linkedMapOf(
            "encoder.int8.onnx" to Random(1).nextBytes(200_000),
            "decoder.onnx" to Random(2).nextBytes(50_000),
            "joiner.int8.onnx" to Random(3).nextBytes(30_000),
            "tokens.txt" to "<blk> 0\n你 1\n好 2\n".toByteArray(),
        )
        contents.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        served = contents.map { (name, bytes) ->
            VoiceModelArtifact(name, bytes.size.toLong(), sha256(bytes), "https://models.example/downloads/voice/served-set")
        }
        val store = VoiceBaseModelStore(File(context.noBackupFilesDir, "served-voice-model"), served)

        // One byte of the decoder altered on the way: it fails its digest and nothing is installed.
        File(folder, "decoder.onnx").writeBytes(contents.getValue("decoder.onnx").copyOf().also { it[7] = (it[7] + 1).toByte() })
        assertTrue(TestListenableWorkerBuilder<ServedModelWorker>(context).build().doWork() is ListenableWorker.Result.Failure)
        assertFalse(store.isInstalled())

        // The true files, with the joiner's head left by a cut download: resumed from there, verified, installed.
        File(folder, "decoder.onnx").writeBytes(contents.getValue("decoder.onnx"))
        File(store.directory, "pending/joiner.int8.onnx.part").writeBytes(contents.getValue("joiner.int8.onnx").copyOf(12_000))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<ServedModelWorker>(context).build().doWork())
        assertTrue(store.isFullyVerified())
        assertArrayEquals(contents.getValue("joiner.int8.onnx"), store.withVerifiedModels { it.joiner.readBytes() })
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
