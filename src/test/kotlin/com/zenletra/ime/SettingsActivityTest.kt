/*
 * Drives SettingsActivity and AiCustomizationActivity through Compose semantics and checks where
 * each action lands: WorkManager unique work, values read back from KeyboardSettings or
 * AiCustomizationStore, started activities and permission results. Each test builds its activity
 * with setup(), acts on nodes found by text or tag, and uses waitUntil because stored values
 * change after the click returns. It then closes the controller. A synchronous WorkManager is
 * installed before each test and removed after it, and two update singletons are cleared on both
 * sides.
 */
package com.zenletra.ime

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** The settings screen and the AI customization screen, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsActivityTest {
    /**
     * An empty rule, because the activities set their own content; the rule only finds nodes in
     * whatever Compose tree is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Builds a new KeyboardSettings on each access, so each read goes through its stored values.
     */
    private val settings get() = KeyboardSettings(context)

    /**
     * Finishes the lifecycle begun by setup(), so the activity is destroyed before the next test.
     */
    private fun <T : Activity> ActivityController<T>.close() {
        pause().stop().destroy()
    }

    // The settings screen starts the update work; the update singletons are made anew for each test's app.
    @Before
    fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        forgetUpdateSingletons()
    }

    @After
    fun resetWorkManager() {
        @Suppress("RestrictedApi")
        WorkManagerImpl.setDelegate(null)
        forgetUpdateSingletons()
    }

    /**
     * Sets each class's private static instance field to null by reflection. getDeclaredField
     * throws if either class lacks that field.
     */
    private fun forgetUpdateSingletons() {
        for (type in listOf(AppUpdateRepository::class.java, AppUpdateInstallCoordinator::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @Test
    fun versionRowChecksOnlyWhenAskedWithAutomaticUpdatesOff() {
        // With automatic updates off before the screen opens, neither opening nor scrolling may
        // enqueue app update work.
        runBlocking { settings.setAutomaticUpdates(false) }
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(APP_UPDATE_WORK).get() }
        compose.onNodeWithText("检查更新").performScrollTo()
        assertTrue(work().isEmpty())
        compose.onNodeWithText("检查更新").performClick()
        // The status text shows once the click has queued the check; waiting for it keeps
        // WorkManager from being read too early.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("准备检查更新，联网后自动继续…").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one app update work exists, and it is still ENQUEUED.
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        controller.close()
    }

    @Test
    fun openingSettingsPreparesTheBaseVoiceModelAndTheButtonDownloadsItAgain() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(VOICE_BASE_MODEL_WORK).get() }
        // Waits until opening the screen has queued the base model work and VoiceBaseModelActions
        // reports it is no longer busy.
        compose.waitUntil(5_000) { work().isNotEmpty() && !VoiceBaseModelActions.state.value.busy }
        // The first work's id is kept so that a replaced request can be told apart from the same
        // one.
        val first = work().single().id
        compose.onNodeWithText("重新下载并校验基础语音模型").performScrollTo().performClick()
        // The running download is cancelled and a fresh one queued (a second request alone would keep the first).
        compose.waitUntil(5_000) { work().single().let { it.id != first && it.state == WorkInfo.State.ENQUEUED } }
        controller.close()
    }

    @Test
    fun choosingBuiltInThemeStoresItsLook() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Opens the theme list, then picks the built-in theme whose id is ocean.
        compose.onNodeWithText("键盘主题").performScrollTo().performClick()
        compose.onNodeWithText("海蓝").performScrollTo().performClick()
        // Only appearanceId is awaited. The color theme and the 3D flag are read right after, so
        // they must already be stored by then.
        compose.waitUntil(5_000) { runBlocking { settings.appearanceId.first() } == "ocean" }
        assertEquals("ocean", runBlocking { settings.colorThemeId.first() })
        assertEquals(true, runBlocking { settings.threeDEnabled.first() })
        controller.close()
    }

    @Test
    fun turningAiOffStoresIt() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Waits for AI to read as on, so the click turns it off rather than on.
        compose.waitUntil(5_000) { runBlocking { settings.aiEnabled.first() } }
        compose.onNodeWithTag("ai_enabled").performScrollTo().performClick()
        compose.waitUntil(5_000) { !runBlocking { settings.aiEnabled.first() } }
        controller.close()
    }

    @Test
    fun photoBackdropFromContentUriBecomesTheThemeImage() {
        val uri = Uri.parse("content://com.example.photos/7")
        // Encodes a 64×48 red bitmap as PNG.
        val png = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
        // Registers the PNG bytes for the Uri, so reading the picked photo through the resolver
        // returns them.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        compose.onNodeWithText("键盘主题").performScrollTo().performClick()
        compose.onNodeWithText("照片主题").performScrollTo().performClick()
        compose.waitForIdle()
        // The photo option starts a picker for a result; the test answers it with the registered
        // Uri.
        val picker = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The 更换照片 label appears once the picked image has been loaded, so waiting for it orders
        // the name entry after loading.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("更换照片").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("主题名称").performTextInput("晚霞")
        compose.onNodeWithText("保存并使用").performScrollTo().performClick()
        // Saving stores a non-empty image file name, and themeImageFile(context, image) must
        // resolve it to a file with content.
        compose.waitUntil(10_000) { !runBlocking { settings.themeImageFile.first() }.isNullOrEmpty() }
        val image = runBlocking { settings.themeImageFile.first() }!!
        assertTrue(themeImageFile(context, image).length() > 0)
        // Exactly one saved custom theme points at that image, and it carries the typed name.
        val saved = decodeCustomThemes(runBlocking { settings.customThemesJson.first() }!!)
        assertEquals("晚霞", saved.single { it.imageFile == image }.name)
        controller.close()
    }

    @Test
    fun recordAudioRequestFinishesOnceGranted() {
        // The same extra that VoiceDictationTest sees the keyboard set when the microphone is not
        // granted.
        val intent = Intent(context, SettingsActivity::class.java).putExtra(SettingsActivity.REQUEST_RECORD_AUDIO, true)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        compose.onNodeWithText("去授权").performClick()
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The grant is made before the result is delivered, so a permission check inside the
        // callback finds it granted.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric only records the request, so the test hands the recorded code and
        // permissions back with a granted result.
        controller.get().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        compose.waitForIdle()
        // Once the permission is granted, the screen finishes itself.
        assertTrue(controller.get().isFinishing)
        controller.close()
    }

    @Test
    fun addedPersonaMadeCurrentIsReadBackByANewStore() {
        // EXTRA_SECTION opens the customization screen on its personas section.
        val intent = Intent(context, AiCustomizationActivity::class.java)
            .putExtra(AiCustomizationActivity.EXTRA_SECTION, AiCustomizationActivity.SECTION_PERSONAS)
        val controller = Robolectric.buildActivity(AiCustomizationActivity::class.java, intent).setup()
        compose.onNodeWithText("新建人设").performScrollTo().performClick()
        compose.onNodeWithText("名称").performTextInput("夜跑搭子")
        compose.onNodeWithText("简介").performTextInput("爱运动，说话利落")
        compose.onNodeWithText("说话风格").performTextInput("简短有劲")
        compose.onNodeWithText("保存").performClick()
        // Every read uses a new AiCustomizationStore, so the persona must have been persisted.
        compose.waitUntil(5_000) { runBlocking { AiCustomizationStore(context).state.first() }.personas.any { it.name == "夜跑搭子" } }
        val id = runBlocking { AiCustomizationStore(context).state.first() }.personas.single { it.name == "夜跑搭子" }.id
        // The selection node's tag embeds the persona id, which is why the id is read back first.
        compose.onNodeWithTag("persona_select_$id").performScrollTo().performClick()
        compose.waitUntil(5_000) { runBlocking { AiCustomizationStore(context).state.first() }.currentPersonaId == id }
        // The current persona's voice is the text typed into the 说话风格 field.
        assertEquals("简短有劲", runBlocking { AiCustomizationStore(context).state.first() }.getCurrentPersona().voice)
        controller.close()
    }
}
