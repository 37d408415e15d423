package com.zenletra.ime

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenletra.stubs.server.AccountEndpoints
import com.zenletra.stubs.server.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        StubServer.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun resetWorkManager() {
        @Suppress("RestrictedApi")
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun registersSyncsInTheBackgroundAndSettlesAConflictWithTheCloud() = runBlocking {
        val store = AiCustomizationStore(context)
        store.save(AiCustomizationState())
        val account = AccountSync(context)
        val email = "ada@example.com"
        account.sendRegistrationCode(email)
        account.authenticate(email, "correct horse", "Ada", true, AccountEndpoints.lastCode(email)!!)
        assertTrue(account.signedIn)
        assertEquals("Ada" to email, account.displayName to account.email)
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("account-customization-sync").get().single().state }
        assertEquals(WorkInfo.State.ENQUEUED, work())

        val first = store.createPersona("夜猫子", "深夜才活跃", "慵懒随意").getOrThrow()
        val up = account.sync(); assertTrue(account.status, up)
        val second = store.createPersona("早起鸟", "清晨最有精神", "干脆利落").getOrThrow()
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<CustomizationSyncWorker>(context).build().doWork())
        account.signOut()
        assertFalse(account.signedIn)
        assertEquals(WorkInfo.State.CANCELLED, work())

        // Another device: its own persona, then the same account.
        store.save(AiCustomizationState())
        val own = store.createPersona("旅行者", "到处走走", "好奇").getOrThrow()
        account.authenticate(email, "correct horse", "", false, "")
        assertFalse(account.sync())
        assertTrue(account.status.contains("同步冲突"))
        assertTrue(account.resolve("server"))
        val ids = store.state.first().personas.map { it.id }
        assertTrue(first in ids && second in ids && own !in ids)
        account.signOut()
        assertFalse(account.signedIn)
    }
}
