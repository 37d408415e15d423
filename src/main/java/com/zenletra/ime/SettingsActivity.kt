/*
 * A Compose activity that hosts the keyboard's settings screen, plus the shared building blocks
 * those screens draw with: a Material theme wrapper, a top bar, section cards, setting rows and an
 * app update row. onCreate either forwards straight to AI customization or builds the settings and
 * AI customization stores and hands them to SettingsContent. Permission and settings-launch
 * helpers are internal so extension functions elsewhere in the package can call them.
 * permissionRequestGeneration is Compose state that each non-AI new intent increments, so
 * composables that read it recompose.
 */
package com.zenletra.ime

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

class SettingsActivity : ComponentActivity() {
    companion object {
        /**
         * A Boolean extra. When true, both onCreate and onNewIntent open AiCustomizationActivity
         * instead of showing the settings content.
         */
        const val OPEN_AI_CUSTOMIZATION = "open_ai_customization"
        const val REQUEST_RECORD_AUDIO = "request_record_audio"
    }

    /**
     * Stays null until something assigns it. While it is null, onResume and checkForUpdates do
     * nothing with it.
     */
    internal var updater: AppUpdateManager? = null
    /**
     * Backed by mutableStateOf, so composables reading it recompose when onNewIntent increments
     * it. The private setter means only this class can change it. Starting from 0, the first
     * non-AI relaunch makes it 1.
     */
    internal var permissionRequestGeneration by mutableStateOf(0L)
        private set

    /**
     * Compares the runtime check with PERMISSION_GRANTED, so a denied permission and a
     * never-requested one both give false.
     */
    internal fun hasRecordAudioPermission(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Opens this app's details page in system settings, where permissions can be changed by hand.
     */
    internal fun openAppPermissionSettings() {
        openSystemSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appDetailsUri = true)
    }

    /**
     * Starts the given settings action, and targets this package through a package: URI when
     * appDetailsUri is true. If that start throws, it falls back to the general settings screen; a
     * failure in that fallback is not caught.
     */
    internal fun openSystemSettings(action: String, appDetailsUri: Boolean = false) {
        val intent = Intent(action)
        if (appDetailsUri) intent.data = Uri.parse("package:$packageName")
        runCatching { startActivity(intent) }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * Handles a relaunch of the running instance. setIntent makes later reads of intent see the
     * new extras instead of the original launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Unlike onCreate, this path does not finish the activity, so settings stay underneath AI
        // customization.
        if (intent.getBooleanExtra(OPEN_AI_CUSTOMIZATION, false)) {
            startActivity(Intent(this, AiCustomizationActivity::class.java))
        } else {
            // Every other relaunch bumps the generation, so observing composables recompose.
            permissionRequestGeneration += 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the redirect check, so it also runs when the activity immediately forwards
        // to AI customization.
        VoiceBaseModelActions.ensureStarted(this)
        // Forwarding launch: the activity finishes so it does not stay behind AI customization,
        // and the return skips building the stores and UI.
        if (intent.getBooleanExtra(OPEN_AI_CUSTOMIZATION, false)) {
            startActivity(Intent(this, AiCustomizationActivity::class.java))
            finish()
            return
        }
        // Both stores are created once per activity instance and passed down to all settings
        // content.
        val settings = KeyboardSettings(this)
        val aiCustomizationStore = AiCustomizationStore(this)
        setContent {
            SettingsContent(settings, aiCustomizationStore, this)
        }
    }

    /**
     * Forwards the resume to the updater, if one is set.
     */
    override fun onResume() {
        super.onResume()
        updater?.onResume()
    }
}

/**
 * Corner shape shared by every SettingRow surface.
 */
private val CardShape = RoundedCornerShape(18.dp)

/**
 * Wraps content in MaterialTheme, using the scheme that keyboardColorScheme derives from
 * colorTheme and the dark flag.
 */
@Composable
internal fun AixKeySettingsTheme(
    dark: Boolean,
    colorTheme: String,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = keyboardColorScheme(colorTheme, dark),
        content = content,
    )
}

/**
 * Top app bar on a surfaceVariant background. Its navigation icon is a right chevron rotated 180
 * degrees so it points back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsTopBar(title: String = "设置", onBack: () -> Unit) {
    TopAppBar(
        title = {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
        navigationIcon = {
            IconButton(
                onClick = onBack,
                modifier = Modifier.semantics {
                    // The accessibility label depends on the title text: the default 设置 title
                    // reads 关闭设置, and any other title reads 返回.
                    contentDescription = if (title == "设置") "关闭设置" else "返回"
                },
            ) {
                ImeIconView(
                    ImeIcon.ChevronRight,
                    Modifier.rotate(180f),
                    MaterialTheme.colorScheme.primary,
                )
            }
        },
    )
}

/**
 * A labelled group: a small inset title above a full-width card with 20 dp corners, which stacks
 * the given rows with 4 dp vertical padding. The title and the card sit 10 dp apart.
 */
@Composable
internal fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            shape = RoundedCornerShape(20.dp),
        ) {
            Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.Top) {
                content()
            }
        }
    }
}

/**
 * Version row whose trailing control and detail area follow the update state. In the READY phase
 * only an install button can appear. In other phases a check button appears whenever busy is
 * false. Below the row, any non-IDLE phase shows the state message, download progress and, while
 * busy, a cancel button.
 */
@Composable
internal fun AppVersionUpdateRow(
    state: AppUpdateState,
    onCheck: () -> Unit,
    onInstall: () -> Unit,
    onCancel: () -> Unit,
) {
    Column {
        SettingRow(
            title = "版本 1.0.156",
            valueContent = {
                if (state.phase == AppUpdatePhase.READY) {
                    if (state.installRetryAvailable) {
                        Button(onInstall) { Text("安装") }
                    }
                } else if (!state.busy) {
                    Button(
                        onClick = onCheck,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        ),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Cross-fades over 160 ms between a spinner while checking and the
                            // update icon otherwise.
                            AnimatedContent(
                                targetState = state.phase == AppUpdatePhase.CHECKING,
                                transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(160)) },
                                label = "updateCheckIcon",
                            ) { checking ->
                                if (checking) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(13.dp),
                                        strokeWidth = 2.dp,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                } else {
                                    ImeIconView(
                                        ImeIcon.Shift,
                                        Modifier.size(14.dp),
                                        MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                }
                            }
                            Spacer(Modifier.width(6.dp))
                            Text(
                                when (state.phase) {
                                    AppUpdatePhase.CHECKING -> "检查中"
                                    AppUpdatePhase.DOWNLOADING -> "下载中"
                                    else -> "检查更新"
                                },
                            )
                        }
                    }
                }
            },
        )
        if (state.phase != AppUpdatePhase.IDLE) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                if (state.phase == AppUpdatePhase.DOWNLOADING) {
                    // Copied to a local val so the null check smart-casts for the progress lambda
                    // and the label.
                    val percent = state.percent
                    // With a known percent the bar is determinate; for example, 42 gives progress
                    // 0.42. Without one, an indeterminate bar shows the downloaded total instead.
                    if (percent != null) {
                        LinearProgressIndicator(
                            progress = { percent / 100f },
                            Modifier.fillMaxWidth(),
                        )
                        Text(
                            "下载进度 $percent% · 可继续使用其他功能",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        // Divides by 1024 × 1024 for the MB label. If downloaded is an integer
                        // type the result truncates, so 3,500,000 shows as 3.
                        Text("已下载 ${state.downloaded / (1024 * 1024)} MB · 可继续使用其他功能", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Cancel shows whenever busy is true, whatever the non-IDLE phase.
                if (state.busy) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        TextButton(onCancel) { Text("取消") }
                    }
                }
            }
        }
    }
}

/**
 * Generic settings row: a tinted icon badge, a title with an optional subtitle, an optional
 * tooltip anchor and trailing valueContent. The row gets click handling only when onClick is
 * given. The icon defaults to the one settingsRowIcon picks from the exact title text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingRow(
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    tooltip: String? = null,
    icon: ImeIcon = settingsRowIcon(title),
    valueContent: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)),
        color = MaterialTheme.colorScheme.surface,
        shape = CardShape,
    ) {
        Row(Modifier.padding(start = 16.dp, end = 16.dp, top = 17.dp, bottom = 17.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 36 dp badge with 11 dp corners and a 7% primary tint behind a 20 dp icon.
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)),
                contentAlignment = Alignment.Center,
            ) {
                ImeIconView(icon, Modifier.size(20.dp), MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.width(14.dp))
            // The weighted inner row takes the space left over, which keeps valueContent() pinned
            // to the end edge whatever the title length.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        title,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    if (subtitle != null) {
                        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                if (tooltip != null) {
                    // isPersistent keeps the tooltip up until it is dismissed instead of timing
                    // out. The remembered scope is needed because show() suspends.
                    val tooltipState = rememberTooltipState(isPersistent = true)
                    val scope = rememberCoroutineScope()
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                        tooltip = { PlainTooltip { Text(tooltip) } },
                        state = tooltipState,
                    ) {
                        // Tapping the anchor shows the tooltip explicitly
                        IconButton(
                            onClick = { scope.launch { tooltipState.show() } },
                            modifier = Modifier.semantics { contentDescription = title },
                        ) {
                            ImeIconView(ImeIcon.Settings, Modifier.size(16.dp), MaterialTheme.colorScheme.outline)
                        }
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // Caller-supplied trailing content, such as Chevron or the buttons from
            // AppVersionUpdateRow.
            valueContent()
        }
    }
}

@Composable
internal fun Chevron() {
    ImeIconView(ImeIcon.ChevronRight, tint = MaterialTheme.colorScheme.outline)
}

/**
 * Maps exact row titles to icons. Any title not listed, including one with slightly changed
 * wording, falls back to Settings. For example, 深色模式 gives Theme, and the version row's title
 * gives Settings.
 */
private fun settingsRowIcon(title: String): ImeIcon =
    when (title) {
        "应用权限设置" -> ImeIcon.Microphone
        "输入法管理" -> ImeIcon.Keyboard
        "键盘主题" -> ImeIcon.Theme
        "深色模式" -> ImeIcon.Theme
        "按键反馈震动" -> ImeIcon.Vibrate
        "自动检查更新" -> ImeIcon.Shift
        "手动检查更新" -> ImeIcon.Shift
        "聊天上下文辅助" -> ImeIcon.Clipboard
        "无障碍服务设置" -> ImeIcon.Clipboard
        "AI 表达与人设" -> ImeIcon.Face
        "AI 建议" -> ImeIcon.Spark
        else -> ImeIcon.Settings
    }
