/*
 * Exercises three update paths against StubServer under Robolectric: lexicon database downloads
 * checked by version and checksum, context model downloads held back by a stored last-attempt
 * time, and the feedback queue that records only while enabled and is sent by
 * LexiconFeedbackWorker. Each test starts the server and empties the folder whose files back its
 * endpoint. It then drives a repository and checks what a freshly made repository reads back, so
 * every outcome must be persisted and not only kept in memory. Process singletons are reset before
 * each test, and the WorkManager delegate is cleared after it.
 */
package com.zenletra.ime

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenletra.stubs.server.LexiconEndpoints
import com.zenletra.stubs.server.StubServer
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LexiconUpdatesTest {
    /**
     * A getter rather than a stored value, so each access returns the application of the test that
     * is running.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Clears process-wide singletons, so nothing built for an earlier test's application is
     * reused.
     */
    @Before
    fun freshSingletons() = resetProcessSingletons()

    @After
    fun resetWorkManager() {
        // Drops the WorkManager installed by initializeTestWorkManager so the next test can
        // install its own. The call is restricted to the library, hence the suppression.
        @Suppress("RestrictedApi")
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun lexiconUpdateInstallsTheNewerVersionAndRefusesAWrongDigest() = runBlocking {
        StubServer.start()
        // The served folder is deleted and recreated, so no file left by an earlier test can be
        // offered as an update.
        val served = LexiconEndpoints.lexiconDatabases.apply { deleteRecursively(); mkdirs() }
        val repository = LexiconDatabaseRepository(context)
        // Before any update, the installed version is that of the bundled database, 1.
        assertEquals(1L, repository.installedVersion())
        // Publishes 2.db, a copy of the bundled database whose metadata.version is set to 2.
        lexiconDatabase(File(served, "2.db"), 2)
        // update takes the manifest URL and the installed version (1 here). Its Result value is
        // nullable, and the !! requires an actual install.
        assertEquals(2L, repository.update(LEXICON_ENDPOINT, repository.installedVersion()).getOrThrow()!!.version)
        // The settings row reads the version through a new repository.
        assertEquals(2L, LexiconDatabaseRepository(context).installedVersion())

        // Version 3's manifest is published, then its file changes on the server.
        val third = lexiconDatabase(File(served, "3.db"), 3)
        // Reading the manifest once fixes its entry for 3.db, including the checksum of the file
        // as it is at that moment.
        URL(LEXICON_ENDPOINT).readText()
        // Adds 1 to the last byte of 3.db in place, so the size is kept but the content no longer
        // matches the published checksum. Through toByte() a final 127 becomes -128 and -1 becomes
        // 0.
        third.writeBytes(third.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() })
        // Moving from version 2 must fail with exactly this message instead of installing version
        // 3.
        assertEquals("Dictionary checksum mismatch", repository.update(LEXICON_ENDPOINT, 2).exceptionOrNull()?.message)
        // A new repository still reads 2, so the refused file left the installed database
        // untouched.
        assertEquals(2L, LexiconDatabaseRepository(context).installedVersion())
    }

    @Test
    fun contextModelUpdateIsFetchedThrottledAndRefusesABadModel() = runBlocking {
        StubServer.start()
        val served = LexiconEndpoints.contextModels.apply { deleteRecursively(); mkdirs() }
        // The bundled model's JSON is reused as revision 2 by text replacement. This depends on
        // the asset containing the exact text "revision":1, followed by a comma; otherwise the
        // served file stays revision 1.
        val bundled = context.assets.open("context-model.json").bufferedReader().use { it.readText() }
        File(served, "2.json").writeText(bundled.replace("\"revision\":1,", "\"revision\":2,"))
        val repository = ContextModelRepository(context)
        // The first call fetches the served revision 2 and installs it.
        assertEquals(2L, repository.update().getOrThrow().revision)
        // Within six hours a second call asks nothing and keeps revision 2.
        File(served, "3.json").writeText("""{"version":1,"revision":3,"contexts":{"hello":["world"]}}""")
        assertEquals(2L, repository.update().getOrThrow().revision)

        // Moves the stored last attempt back 21_600_000 ms, which is 6 hours, so the next call is
        // outside the throttle window and fetches again.
        context.getSharedPreferences("context_model_updates", Context.MODE_PRIVATE).edit()
            .putLong("last_attempt", System.currentTimeMillis() - 21_600_000).commit()
        // This time it finds revision 3 and refuses it, so update reports failure.
        assertTrue(repository.update().isFailure)
        // A new repository still reads revision 2, so the refused model replaced nothing.
        assertEquals(2L, ContextModelRepository(context).installed().revision)
    }

    @Test
    fun feedbackIsRecordedOnlyWhileOnAndUploadedAfterARetry() = runBlocking {
        // A synchronous executor makes the enqueued feedback work visible to
        // getWorkInfosForUniqueWork(...).get() at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        StubServer.start()
        // Only the parent is created and feedbackBatches itself is removed, because the test later
        // writes a plain file at that path.
        val stored = LexiconEndpoints.feedbackBatches.apply { deleteRecursively(); parentFile!!.mkdirs() }
        // The repository's queue file: while recording is off it must never be created.
        val queue = File(context.filesDir, "lexicon-feedback.json")
        // A keyboard test may have made the repository for an earlier app of this JVM.
        LexiconFeedbackRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val repository = LexiconFeedbackRepository.get(context)
        repository.setEnabled(false)
        // record runs in the repository's own coroutine scope, so idle() joins those jobs before
        // the queue file is checked.
        repository.record("我们怎么", "样"); repository.idle()
        assertFalse(queue.exists())
        repository.setEnabled(true)
        repository.record("我们怎么", "样"); repository.idle()
        // Recording while enabled must leave exactly one ENQUEUED entry for each of the two unique
        // work names.
        for (name in listOf("lexicon-feedback-first", "lexicon-feedback-daily")) {
            assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single().state)
        }

        // A file where the server keeps batches: it cannot store this one and answers 503.
        stored.writeText("")
        // Because the batch path is a file, the upload is answered with 503 and doWork must return
        // retry rather than success or failure.
        assertEquals(ListenableWorker.Result.retry(), TestListenableWorkerBuilder<LexiconFeedbackWorker>(context).build().doWork())
        stored.delete()
        // Moves the transport's last attempt back 1_800_000 ms, which is 30 minutes, so the second
        // run is allowed to send again.
        context.getSharedPreferences("lexicon_feedback_transport", Context.MODE_PRIVATE).edit()
            .putLong("last_attempt", System.currentTimeMillis() - 1_800_000).commit()
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<LexiconFeedbackWorker>(context).build().doWork())
        // With the file gone, the server keeps the batch as the single file in the folder at that
        // path.
        val upload = stored.listFiles()!!.single().readText()
        // The expected key is the transition id that the bundled revision-1 model gives for this
        // context and character. The upload must therefore report revision 1 and a count of 1 for
        // it.
        val transition = LocalContextModel.decode(context.assets.open("context-model.json").bufferedReader().use { it.readText() })
            .feedbackTransitionId("我们怎么", "样")
        assertTrue(upload, upload.contains("\"revision\":1,\"observations\":{\"$transition\":1}"))
        // After a successful upload, no queued entry is left marked inflight.
        assertFalse(queue.readText().contains("inflight"))
    }

    /** Waits for the record tasks the repository has started. */
    private fun LexiconFeedbackRepository.idle() = runBlocking {
        // Reads the private scope field by reflection and joins the job's children present at that
        // moment. Work launched after this snapshot is not awaited.
        val scope = LexiconFeedbackRepository::class.java.getDeclaredField("scope").apply { isAccessible = true }
        (scope.get(this@idle) as CoroutineScope).coroutineContext.job.children.toList().joinAll()
    }

    /** The bundled database under another dictionary version. */
    private fun lexiconDatabase(file: File, version: Long): File {
        // Copies the bundled asset byte for byte, then sets version in every metadata row, so only
        // the version differs from the bundled file.
        context.assets.open("ime-lexicon.db").use { input -> file.outputStream().use { input.copyTo(it) } }
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE metadata SET version = ?", arrayOf(version))
        }
        return file
    }

    private companion object {
        /**
         * The manifest URL passed to update; StubServer.start() must already be running for it to
         * answer.
         */
        const val LEXICON_ENDPOINT = "https://keyboard-service.example/api/lexicon/manifest"
    }
}
