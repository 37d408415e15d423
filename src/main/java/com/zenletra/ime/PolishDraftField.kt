package com.zenletra.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Draft height above the typing keys, and with the keys hidden. */
private val DraftWithKeysHeight = 104.dp
private val DraftOnlyHeight = 260.dp

/**
 * The draft editor as a composable of its height. Equal values keep the same lambda, so the
 * surface does not recompose the draft for nothing. The field is invoked as a member: the class's
 * bridge for the composable function type does not implement Function3 at run time.
 */
@Composable
internal fun polishDraftContent(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onPaste: () -> Unit,
    onEditingChange: (Boolean) -> Unit,
    onGenerateStart: () -> Unit,
): @Composable (Dp) -> Unit {
    val field = PolishDraftFieldContent(value, onValueChange, onPaste, onEditingChange, onGenerateStart)
    return remember(field) { { height: Dp -> field(height) } }
}

/**
 * The AI panel's private draft. Its text only reaches onValueChange: nothing is written to the
 * host editor from here. The keyboard's Done action hands the draft to generation and leaves.
 */
@Composable
internal fun PolishDraftField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onPaste: () -> Unit,
    onLeave: () -> Unit,
    onGenerateStart: () -> Unit,
    height: Dp,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier
            .fillMaxWidth()
            .height(height)
            .background(colors.surface, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("polish_draft"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "私密草稿，不会写入输入框",
                Modifier.weight(1f),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
            )
            DraftAction(ImeIcon.Clipboard, stringResource(R.string.ime_fn_paste), "polish_draft_paste", onPaste)
            DraftAction(ImeIcon.Check, "完成", "polish_draft_leave", onLeave)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("polish_draft_field"),
            textStyle = TextStyle(color = colors.onSurface, fontSize = 16.sp),
            cursorBrush = SolidColor(colors.primary),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                onGenerateStart()
                onLeave()
            }),
            decorationBox = { inner ->
                Box {
                    if (value.text.isEmpty()) {
                        Text("写下想润色的话，或粘贴对方的消息", color = colors.onSurfaceVariant, fontSize = 16.sp)
                    }
                    inner()
                }
            },
        )
    }
}

@Composable
private fun DraftAction(icon: ImeIcon, label: String, tag: String, onClick: () -> Unit) {
    Row(
        Modifier
            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ImeIconView(icon, Modifier.size(16.dp), MaterialTheme.colorScheme.onPrimaryContainer)
        Text(label, color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * While the draft is being edited it sits above the keyboard. With typing keys showing, the toggle
 * hides the keys so the draft gets the whole area, and brings them back.
 */
@Composable
internal fun KeyboardWithDraft(
    editing: Boolean,
    showKeys: Boolean,
    draft: @Composable (Dp) -> Unit,
    keyboard: @Composable () -> Unit,
) {
    if (!editing) {
        keyboard()
    } else {
        var draftOnly by remember { mutableStateOf(false) }
        val keysHidden = draftOnly && showKeys
        Column(Modifier.fillMaxWidth().testTag("keyboard_with_draft")) {
            Column(
                Modifier.fillMaxWidth().background(KeyboardChrome).padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                draft(if (keysHidden) DraftOnlyHeight else DraftWithKeysHeight)
                if (showKeys) {
                    Text(
                        stringResource(if (keysHidden) R.string.ime_polish_show_keys else R.string.ime_polish_show_draft),
                        Modifier
                            .align(Alignment.End)
                            .clickable(role = Role.Button) { draftOnly = !draftOnly }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("polish_draft_toggle"),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            if (!keysHidden) keyboard()
        }
    }
}
