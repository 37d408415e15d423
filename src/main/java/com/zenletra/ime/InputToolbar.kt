/*
 * Lays out the toolbar as one row of fixed height. On the left are three buttons that are always
 * enabled; next comes a flexible middle slot, then an optional language switch, the microphone and
 * the hide button. The composable holds no state: every choice comes from its parameters, and taps
 * go out through the callbacks. ToolbarButton draws each icon entry, turning selected into a
 * filled background plus a semantics flag, and turning enabled into a dimmed tint and a disabled
 * click. The middle slot shows the voice error or a spacer with the same weight, so the right-hand
 * buttons stay pinned to the end either way.
 */
package com.zenletra.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The bar above the keys: options menu, AI panel, function keys, the Chinese/English switch,
 * dictation and hide. A highlighted entry is the open surface; a voice error is shown in its place.
 */
@Composable
internal fun InputToolbar(
    topSurfaceHeight: Dp,
    menuSelected: Boolean,
    aiSelected: Boolean,
    functionSelected: Boolean,
    voiceState: VoiceUiState,
    voiceOpen: Boolean,
    standaloneVoiceError: Boolean,
    voiceEnabled: Boolean,
    typingKeysVisible: Boolean,
    chinese: Boolean,
    languageToggleEnabled: Boolean,
    onMenu: () -> Unit,
    onAi: () -> Unit,
    onLanguage: (Boolean) -> Unit,
    onFunction: () -> Unit,
    onVoiceToggle: () -> Unit,
    onHide: () -> Unit,
) {
    // The row height is topSurfaceHeight, and entries sit 4dp apart and are vertically centered.
    Row(
        Modifier.fillMaxWidth().height(topSurfaceHeight).testTag("input_toolbar"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The menu, AI and function entries pass enabled = true, so only their highlight changes
        // with the panel state.
        ToolbarButton(ImeIcon.More, stringResource(R.string.ime_keyboard_options), "toolbar_menu", menuSelected, true, onMenu)
        ToolbarButton(ImeIcon.Spark, stringResource(R.string.ime_ai_reply), "toolbar_ai", aiSelected, true, onAi)
        ToolbarButton(ImeIcon.Function, stringResource(R.string.ime_fn_controls_desc), "toolbar_function", functionSelected, true, onFunction)
        // Both checks are needed: a standalone error with a blank message falls through to the
        // spacer instead of showing an empty text.
        if (standaloneVoiceError && voiceState.message.isNotBlank()) {
            // maxLines = 1 keeps a long message to one line inside the fixed-height row.
            Text(
                voiceState.message,
                Modifier.weight(1f).testTag("toolbar_voice_error"),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                maxLines = 1,
            )
        } else {
            // Takes the same weight as the error text, so the buttons after it keep their
            // positions whether or not an error is shown.
            Spacer(Modifier.weight(1f))
        }
        // The language switch appears only when the policy allows it and the typing keys are on
        // screen.
        if (languageToggleEnabled && typingKeysVisible) {
            // The description and the label both follow chinese, so they name the current mode,
            // and a tap passes !chinese to request the other mode.
            val description = stringResource(
                if (chinese) R.string.ime_mode_pinyin_description else R.string.ime_mode_english_description,
            )
            // clip comes before clickable, so the touch feedback is rounded. padding comes after
            // clickable, so the padded area is part of the tap target.
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onLanguage(!chinese) }
                    .padding(horizontal = 10.dp, vertical = 4.dp)
                    .testTag("toolbar_language")
                    .semantics { contentDescription = description },
            ) {
                Text(
                    stringResource(if (chinese) R.string.ime_mode_pinyin else R.string.ime_mode_english),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                )
            }
        }
        // The microphone stays enabled while voice is active even when voiceEnabled is false, so a
        // running recognition can always be stopped. Its label follows voiceState.active, while
        // its highlight follows voiceOpen.
        ToolbarButton(
            ImeIcon.Microphone,
            stringResource(if (voiceState.active) R.string.ime_listening_stop else R.string.ime_listening_start),
            "toolbar_voice",
            voiceOpen,
            voiceEnabled || voiceState.active,
            onVoiceToggle,
        )
        // The hide entry is never highlighted and always enabled.
        ToolbarButton(ImeIcon.ChevronDown, "收起键盘", "toolbar_hide", false, true, onHide)
    }
}

/**
 * Draws one toolbar entry as a full-height rounded box with a centered 22dp icon. Unselected
 * entries use a fully transparent copy of the background color. Disabled entries ignore clicks and
 * draw the icon at 38% alpha.
 */
@Composable
private fun ToolbarButton(
    icon: ImeIcon,
    description: String,
    tag: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Colors come from the MaterialTheme in scope, which KeyboardSurface sets to the keyboard's
    // own scheme.
    val colors = MaterialTheme.colorScheme
    // Background comes after clip, so the selection fill has rounded corners. Padding comes after
    // clickable, so the whole padded box takes taps.
    Box(
        Modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) colors.primaryContainer else colors.background.copy(alpha = 0f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp)
            .testTag(tag)
            .semantics {
                // Gives each icon-only entry a spoken description for accessibility services.
                contentDescription = description
                // this is required because the selected parameter shadows the semantics property
                // of the same name; it publishes the highlight as selected state.
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
    ) {
        // Disabled entries are marked only by the 38% alpha tint; the icon and its size stay the
        // same.
        ImeIconView(
            icon,
            Modifier.size(22.dp),
            tint = if (enabled) colors.onSurfaceVariant else colors.onSurfaceVariant.copy(alpha = 0.38f),
        )
    }
}
