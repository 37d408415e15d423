/*
 * Renders the body of the settings scaffold as one of three pages, chosen by the shared mutable
 * destination string. The constructor holds the settings store, a coroutine scope, the activity
 * and the state holders the sections read or write. Each branch applies the scaffold padding, so
 * content stays clear of the bars. Writing "account" into destination, for example from the sync
 * card, recomposes into another branch. Theme changes are launched on the scope, so the suspend
 * apply helpers run outside composition.
 */
package com.zenletra.ime

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 切页提级:
//   - destination == "account" → 全屏账户页
//   - destination == "theme"   → 全屏主题工作室
//   其他情况渲染 Settings 默认聚合页
internal class SettingsScaffoldContent(
    private val settingsScroll: ScrollState,
    private val destination: MutableState<String>,
    private val customThemes: List<ThemeSpec>,
    private val themeEditor: MutableState<String?>,
    private val scope: CoroutineScope,
    private val settings: KeyboardSettings,
    private val colorTheme: State<String>,
    private val appearanceId: State<String>,
    private val darkTheme: State<Boolean>,
    private val activity: SettingsActivity,
    private val hapticKeys: State<Boolean>,
    private val contextDialogNeedsAccessibility: MutableState<Boolean>,
    private val contextDialogVisible: MutableState<Boolean>,
    private val customization: State<AiCustomizationState>,
    private val aiEnabled: State<Boolean>,
    private val contextOptIn: MutableState<Boolean>,
    private val accessibilityEnabled: MutableState<Boolean>,
    private val lexiconFeedbackEnabled: State<Boolean>,
    private val automaticUpdatesEnabled: State<Boolean>,
    private val appUpdateState: MutableState<AppUpdateState>
) {
    /**
     * The invoke operator lets the scaffold call an instance like a composable lambda, as
     * content(padding).
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading destination.value here makes this call recompose whenever the destination
        // changes. Any value other than "account" or "theme", including an empty string, shows the
        // default aggregated page.
        when (destination.value) {
            "account" -> {
                // destination == "account" → 全屏账户页
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.TopStart
                ) { AccountPage() }
            }
            "theme" -> {
                // destination == "theme" → 全屏主题工作室
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The studio gets plain snapshot values for colour, appearance and dark mode,
                    // but writes back through callbacks. The editor id is kept in themeEditor, so
                    // it survives recomposition of this page. Dark mode, saving and selection each
                    // launch a coroutine on scope. Delete is passed as a direct reference to
                    // settings, so it runs without launching a coroutine.
                    ThemeStudioPage(
                        colorTheme = colorTheme.value,
                        appearanceId = appearanceId.value,
                        darkTheme = darkTheme.value,
                        customThemes = customThemes,
                        editorId = themeEditor.value,
                        onEditorIdChange = { themeEditor.value = it },
                        onDarkThemeChange = { scope.launch { applyDarkTheme(settings, it) } },
                        onSaveTheme = { spec -> scope.launch { applyThemeSpec(settings, spec) } },
                        onDeleteTheme = settings::deleteCustomTheme,
                        onSelect = { scope.launch { applyThemeId(settings, it) } }
                    )
                }
            }
            else -> {
                // 其他 destination → 默认设置聚合页
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = 20.dp)
                        .verticalScroll(settingsScroll),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The scroll state comes from outside rather than being remembered here, so
                    // its owner keeps the scroll position when this branch leaves and re-enters
                    // composition. The card's click only switches destination to the account page.
                    AccountSyncCard { destination.value = "account" }
                    SettingsSection("输入法") { inputMethodContent(activity) }
                    SettingsSection("键盘外观") {
                        // This is the only section call given the destination state itself, not
                        // its value, along with the theme states and haptic flag it reads.
                        keyboardAppearanceContent(
                            destination,
                            settings,
                            customThemes,
                            appearanceId,
                            colorTheme,
                            scope,
                            darkTheme,
                            hapticKeys
                        )
                    }
                    SettingsSection("智能输入") {
                        // The dialog flags, context opt-in and accessibility flag are passed as
                        // MutableState so the AI rows can change them. Customization and aiEnabled
                        // are read-only State.
                        AiSettingsRows(
                            activity,
                            contextDialogNeedsAccessibility,
                            contextDialogVisible,
                            customization,
                            scope,
                            settings,
                            aiEnabled,
                            contextOptIn,
                            accessibilityEnabled
                        )
                    }
                    // Voice model settings take the activity as context and have no
                    // SettingsSection wrapper or title.
                    VoiceBaseModelSettings(context = activity)
                    SettingsSection("权限管理") { AppPermissionRows(activity) }
                    SettingsSection("版本与更新") {
                        // appUpdateState is mutable so this content can publish update progress.
                        // Lexicon feedback and automatic updates are only read here.
                        LexiconSettingsContent(
                            activity,
                            scope,
                            lexiconFeedbackEnabled,
                            settings,
                            automaticUpdatesEnabled,
                            appUpdateState
                        )
                    }
                    // With spacedBy(20.dp), this adds 20 dp of gap plus 12 dp of height, so 32 dp
                    // sits below the last section before the scaffold padding.
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
