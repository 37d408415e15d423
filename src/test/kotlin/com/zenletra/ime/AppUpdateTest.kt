package com.zenletra.ime

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenletra.stubs.server.StubServer
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun resetWorkManager() {
        @Suppress("RestrictedApi")
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun aNewerVersionIsResumedVerifiedAndInstalledAndATamperedDownloadIsRefused() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        StubServer.start()
        // The release on the update host: an APK of this package at a higher versionCode than the installed 174.
        val apk = File(StubServer.files, "updates.example/downloads/zenletra-1.0.157-release.apk")
        val manifest = folder.newFile("AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.zenletra.ime"
                android:versionCode="175" android:versionName="1.0.157"><application /></manifest>""")
        }
        apk.parentFile!!.mkdirs()
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        val bytes = apk.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val update = AppUpdate(175, "1.0.157", "https://updates.example/downloads/${apk.name}", sha256)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        var sessionId = -1
        context.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) { sessionId = id }
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) {}
        })
        val repository = AppUpdateRepository.get(context)

        // A cut download left a head whose first byte was altered: the resumed file fails its digest.
        val partial = repository.partialFor(update)
        partial.writeBytes(bytes.copyOf(bytes.size / 2).also { it[0] = (it[0] + 1).toByte() })
        checkAndDownload(repository)
        waitFor { repository.state.value.phase == AppUpdatePhase.FAILED }
        assertEquals("更新包校验失败，已拒绝安装", repository.state.value.message)
        assertFalse(partial.exists())

        // The true head of a cut download: resumed from its end, verified, marked ready and committed.
        partial.writeBytes(bytes.copyOf(bytes.size / 2))
        checkAndDownload(repository)
        waitFor { sessionId >= 0 && repository.state.value.message == "正在安装 1.0.157…" }
        assertArrayEquals(bytes, repository.fileFor(update).readBytes())
        assertEquals(AppUpdatePhase.READY, repository.state.value.phase)

        // The system installer answers the session's status receiver; AppUpdateInstallReceiver ends it.
        PendingIntent.getBroadcast(context, sessionId, Intent(context, AppUpdateInstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!.send(context, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        waitFor { repository.state.value.phase == AppUpdatePhase.CURRENT }
        assertEquals("更新已安装", repository.state.value.message)
    }

    /** The version row's check: the repository enqueues the work, which runs once the network is there. */
    private fun checkAndDownload(repository: AppUpdateRepository) {
        val workManager = WorkManager.getInstance(context)
        waitFor { workManager.getWorkInfosForUniqueWork(APP_UPDATE_WORK).get().all { it.state.isFinished } }
        repository.checkAndDownload()
        waitFor { workManager.getWorkInfosForUniqueWork(APP_UPDATE_WORK).get().any { !it.state.isFinished } }
        val work = workManager.getWorkInfosForUniqueWork(APP_UPDATE_WORK).get().first { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out in " + AppUpdateRepository.get(context).state.value }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
