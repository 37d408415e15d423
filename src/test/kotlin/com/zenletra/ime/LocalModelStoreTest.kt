/*
 * Takes one LocalModelStore directory through import, commit, crash recovery and removal, then
 * through a refused download of the recommended model, checking which files remain at each step.
 * prepareImport reads and checks a source while reporting progress. commit or commitPrepared
 * installs the result as modelFile and hands a descriptor to a save callback. recoverPersisted,
 * called on a new store for the same directory, puts back the model that the saved descriptor
 * describes. The order matters: the descriptor saved by the first commit is the one recovery is
 * given after the interrupted second commit.
 */
package com.zenletra.ime

import com.zenletra.stubs.server.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalModelStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun importsRecoversAndRemovesAModelAndRefusesAWrongRecommendedDownload() = runBlocking {
        val directory = folder.newFolder("model")
        val store = LocalModelStore(directory)
        val first = taskFile(1)
        val progress = mutableListOf<LocalModelImportProgress>()
        var saved: LocalModelDescriptor? = null
        val prepared = store.prepareImport("first.task", first.size.toLong(), { first.inputStream() }) { progress += it }
        // A hand-built task file prepares without error, yet verify rejects it as the recommended
        // model.
        assertThrows(IllegalArgumentException::class.java) { RecommendedLocalModel.verify(prepared) }
        // commit is given the previous descriptor, null at this point, and saves the new one
        // through the callback.
        store.commit(prepared, saved) { saved = it }
        // The last progress report carries the file size in both fields.
        assertEquals(LocalModelImportProgress(first.size.toLong(), first.size.toLong()), progress.last())
        assertArrayEquals(first, store.modelFile.readBytes())
        // One hundred zero bytes with no declared size are not accepted as a task file, so
        // prepareImport throws.
        val refused = runCatching { store.prepareImport("broken.task", null, { ByteArray(100).inputStream() }) }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)

        // The app stops while it saves the second model's descriptor; on the next start the first model is back.
        val second = taskFile(2)
        // Completed from inside the save callback, which then suspends forever. The second model
        // is in place, but its descriptor is never saved, as when the app stops mid-commit.
        val descriptorSaving = CompletableDeferred<Unit>()
        CoroutineScope(Dispatchers.IO).launch {
            val next = store.prepareImport("second.task", null, { second.inputStream() })
            store.commitPrepared(next, saved) { descriptorSaving.complete(Unit); awaitCancellation() }
        }
        descriptorSaving.await()
        // By now the second model's bytes already occupy modelFile.
        assertArrayEquals(second, store.modelFile.readBytes())
        // A new store over the same directory, as on the next start, is given the descriptor of
        // the first model.
        val restarted = LocalModelStore(directory)
        restarted.recoverPersisted(saved)
        assertArrayEquals(first, restarted.modelFile.readBytes())
        // Recovery leaves model.task as the only entry, so nothing from the interrupted import
        // remains.
        assertEquals(listOf("model.task"), directory.list()!!.toList())
        // remove returns true and calls back so the descriptor can be cleared; afterwards the
        // directory is empty.
        assertTrue(restarted.remove { saved = null })
        assertEquals(emptyList<String>(), directory.list()!!.toList())

        StubServer.start()
        // The server looks files up under StubServer.files by host name followed by the URL path.
        val served = File(StubServer.files, "cdn.models.example" + URL(RecommendedLocalModel.DOWNLOAD_URL).path)
        served.parentFile!!.mkdirs()
        // The served bytes are the first test file, whose size differs from what
        // RecommendedLocalModel expects, so the download fails with the size-mismatch message.
        served.writeBytes(first)
        val download = runCatching { restarted.prepareImport(RecommendedLocalModel.DISPLAY_NAME, null, RecommendedLocalModel::openDownload) }
        assertEquals("推荐模型文件大小不匹配", download.exceptionOrNull()?.message)
        // The failed download leaves no partial file behind.
        assertEquals(emptyList<String>(), directory.list()!!.toList())
    }

    /** A MediaPipe .task: four zero bytes, then a ZIP of stored entries. */
    private fun taskFile(tag: Byte): ByteArray {
        val bytes = ByteArrayOutputStream().apply { write(ByteArray(4)) }
        ZipOutputStream(bytes).use { zip ->
            for (name in listOf("TF_LITE_PREFILL_DECODE", "TOKENIZER_MODEL", "METADATA")) {
                // Each entry begins with the tag byte. Files made with tags 1 and 2 are therefore
                // the same size but differ in content.
                val data = byteArrayOf(tag) + name.toByteArray()
                zip.putNextEntry(ZipEntry(name).apply {
                    // ZipOutputStream requires size and CRC on a STORED entry before putNextEntry,
                    // because no compressor computes them.
                    method = ZipEntry.STORED
                    size = data.size.toLong()
                    crc = CRC32().apply { update(data) }.value
                })
                zip.write(data)
            }
        }
        return bytes.toByteArray()
    }
}
