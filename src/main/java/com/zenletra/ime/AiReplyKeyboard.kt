package com.zenletra.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenletra.core.AiTask
import com.zenletra.core.OpenerCategory

private fun aiTaskLabel(task: AiTask): String = when (task) {
    AiTask.REPLY -> "回复"
    AiTask.POLISH -> "润色"
    AiTask.OPENER -> "开场"
}

/**
 * The keyboard's AI panel: task tabs, the task's source or opener choices, the style chips and the
 * action row. A style chip generates for REPLY and POLISH; for OPENER it only picks the tone, and a
 * purpose generates. Every generation is announced through onGenerateStart first.
 */
@Composable
internal fun AiReplyKeyboard(
    original: String,
    onEditDraft: () -> Unit,
    status: String?,
    generating: Boolean,
    onGenerate: (String) -> Unit,
    selectedStyle: String,
    onGenerateStart: () -> Unit,
    loadingButton: String?,
    onStyleSelected: (String) -> Unit,
    onAnalyzeImage: () -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onSend: () -> Unit,
    onRereadPolish: () -> Unit,
    canSend: Boolean,
    enterLabel: String,
    task: AiTask?,
    onTaskChange: (AiTask) -> Unit,
    scenes: List<AiOpenerScene>,
    selectedSceneId: String?,
    onSceneSelected: (String) -> Unit,
    onScenesSettings: () -> Unit,
    category: OpenerCategory,
    onCategoryChange: (OpenerCategory) -> Unit,
    personaLabel: String?,
    onCustomization: () -> Unit,
    onStylesCustomization: () -> Unit,
    styles: List<AiCustomStyle>,
    onOpenerPurpose: (String) -> Unit,
) {
    // A missing task shows the reply page, the one the panel opens on.
    val shownTask = task ?: AiTask.REPLY
    val panelDescription = stringResource(R.string.ime_ai_reply)
    Column(
        Modifier
            .fillMaxSize()
            .semantics { contentDescription = panelDescription }
            .testTag("ai_reply_keyboard"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AiTask.entries.forEach { entry ->
                AiChip(aiTaskLabel(entry), "ai_task_${entry.wireName}", selected = entry == task) { onTaskChange(entry) }
            }
            Box(Modifier.weight(1f))
            AiChip(personaLabel?.let { "人设：$it" } ?: "选择人设", "ai_persona", leading = "🎭", onClick = onCustomization)
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            when (shownTask) {
                AiTask.REPLY -> ReplySourceCard(original, onEditDraft, onAnalyzeImage)
                AiTask.POLISH -> PolishSourceCard(original, onEditDraft, onRereadPolish)
                AiTask.OPENER -> OpenerChoices(
                    scenes, selectedSceneId, onSceneSelected, onScenesSettings, category, onCategoryChange,
                    generating, loadingButton, onGenerateStart, onOpenerPurpose,
                )
            }
            StyleRow(styles, selectedStyle, loadingButton, generating, onStylesCustomization) { id ->
                onStyleSelected(id)
                if (shownTask != AiTask.OPENER) {
                    onGenerateStart()
                    onGenerate(id)
                }
            }
            if (!status.isNullOrBlank()) {
                Text(
                    status,
                    Modifier.testTag("ai_status"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        ActionRow(onDelete, onClear, onAnalyzeImage, onSend, canSend, enterLabel)
    }
}

/** The card above the AI panel's results that shows the text they are made from. */
@Composable
private fun SourceCard(tag: String, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.92f), RoundedCornerShape(10.dp))
        .padding(horizontal = 10.dp, vertical = 8.dp)
        .testTag(tag),
    verticalArrangement = Arrangement.spacedBy(6.dp),
    content = content,
)

@Composable
private fun ReplySourceCard(original: String, onEditDraft: () -> Unit, onAnalyzeImage: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    SourceCard("ai_reply_source") {
        if (original.isBlank()) {
            Text(stringResource(R.string.ime_reply_source_empty), color = colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.ime_reply_source_required), color = colors.onSurfaceVariant, fontSize = 13.sp)
        } else {
            Text(original, color = colors.onSurface, fontSize = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AiChip(stringResource(R.string.ime_reply_paste), "ai_reply_paste", leading = "📋", onClick = onEditDraft)
            val imageDescription = stringResource(R.string.ime_reply_import_image_desc)
            AiChip(
                stringResource(R.string.ime_reply_import_image),
                "ai_reply_import_image",
                leading = "🖼",
                description = imageDescription,
                onClick = onAnalyzeImage,
            )
        }
    }
}

@Composable
private fun PolishSourceCard(original: String, onEditDraft: () -> Unit, onRereadPolish: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    SourceCard("ai_polish_source") {
        Text(
            original.ifBlank { "在输入框写好要润色的话，或写一段私密草稿" },
            color = if (original.isBlank()) colors.onSurfaceVariant else colors.onSurface,
            fontSize = 15.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Surface(onClick = onEditDraft, Modifier.testTag("ai_polish_edit_draft"), shape = RoundedCornerShape(8.dp), color = colors.primaryContainer) {
                RephraseLabelContent(false, "编辑草稿").invoke()
            }
            Surface(onClick = onRereadPolish, Modifier.testTag("ai_polish_reread"), shape = RoundedCornerShape(8.dp), color = colors.primaryContainer) {
                RephraseLabelContent(false, "重新读取").invoke()
            }
        }
    }
}

@Composable
private fun OpenerChoices(
    scenes: List<AiOpenerScene>,
    selectedSceneId: String?,
    onSceneSelected: (String) -> Unit,
    onScenesSettings: () -> Unit,
    category: OpenerCategory,
    onCategoryChange: (OpenerCategory) -> Unit,
    generating: Boolean,
    loadingButton: String?,
    onGenerateStart: () -> Unit,
    onOpenerPurpose: (String) -> Unit,
) {
    ChipRow {
        OpenerCategory.entries.forEach { entry ->
            AiChip(entry.label, "ai_opener_category_${entry.wireName}", selected = entry == category) { onCategoryChange(entry) }
        }
    }
    ChipRow {
        scenes.forEach { scene ->
            AiChip(scene.label, "ai_opener_scene_${scene.id}", selected = scene.id == selectedSceneId) { onSceneSelected(scene.id) }
        }
        AiChip(if (scenes.isEmpty()) "添加场景" else "管理场景", "ai_opener_scenes_settings", leading = "⚙", onClick = onScenesSettings)
    }
    // Three purposes to a row.
    openerPurposes(category).chunked(3).forEachIndexed { row, purposes ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            purposes.forEachIndexed { column, purpose ->
                AiChip(
                    purpose,
                    "ai_opener_purpose_${row * 3 + column}",
                    Modifier.weight(1f),
                    leading = openerPurposeEmoji(category, purpose),
                    enabled = !generating,
                    loading = loadingButton == purpose,
                ) {
                    onGenerateStart()
                    onOpenerPurpose(purpose)
                }
            }
        }
    }
}

@Composable
private fun StyleRow(
    styles: List<AiCustomStyle>,
    selectedStyle: String,
    loadingButton: String?,
    generating: Boolean,
    onStylesCustomization: () -> Unit,
    onStyle: (String) -> Unit,
) {
    ChipRow {
        styles.forEach { style ->
            AiChip(
                style.label,
                "ai_style_${style.id}",
                leading = aiStyleMark(style.id),
                selected = style.id == selectedStyle,
                enabled = !generating,
                loading = loadingButton == style.id,
            ) { onStyle(style.id) }
        }
        AiChip("管理风格", "ai_styles_customization", leading = "⚙", onClick = onStylesCustomization)
    }
}

@Composable
private fun ChipRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/**
 * A chip on the AI style plate. Over a photo backdrop the plate takes the theme's key shape and
 * transparency, as the theme preview shows it.
 */
@Composable
private fun AiChip(
    text: String,
    tag: String,
    modifier: Modifier = Modifier,
    leading: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    description: String? = null,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val photo = LocalPhotoBackdrop.current
    val shape = if (photo) LocalKeyStyle.current.keyPlateShape() else RoundedCornerShape(8.dp)
    val fill = if (selected) colors.primary else aiStylePlateColor(colors).copy(alpha = LocalKeyPlateAlpha.current ?: 1f)
    Row(
        modifier
            .height(34.dp)
            .then(if (photo) Modifier.photoKeyPlate(fill, shape) else Modifier.background(fill, shape))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier)
            .padding(horizontal = 10.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
    ) {
        val textColor = if (selected) colors.onPrimary else colors.onSurface
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), color = textColor, strokeWidth = 2.dp)
        } else if (leading != null) {
            Text(leading, fontSize = 14.sp)
        }
        Text(
            text,
            color = if (enabled) textColor else textColor.copy(alpha = 0.5f),
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ActionRow(
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onAnalyzeImage: () -> Unit,
    onSend: () -> Unit,
    canSend: Boolean,
    enterLabel: String,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconKey(ImeIcon.Image, stringResource(R.string.ime_reply_import_image_desc), "ai_analyze_image", onAnalyzeImage)
        IconKey(ImeIcon.Clear, "清空", "ai_clear", onClear)
        DeleteKey(onDelete)
        Box(
            Modifier
                .weight(1f)
                .height(44.dp)
                .background(if (canSend) colors.primary else colors.surfaceVariant, RoundedCornerShape(10.dp))
                .clickable(enabled = canSend, role = Role.Button, onClick = onSend)
                .testTag("ai_send"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                enterLabel,
                color = if (canSend) colors.onPrimary else colors.onSurfaceVariant.copy(alpha = 0.6f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun IconKey(icon: ImeIcon, description: String, tag: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(52.dp, 44.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        ImeIconView(icon, tint = MaterialTheme.colorScheme.onSurface)
    }
}

/** Backspace repeats while held, like the typing keys' delete. */
@Composable
private fun DeleteKey(onDelete: () -> Unit) {
    val description = stringResource(R.string.ime_fn_backspace_desc)
    val currentDelete = rememberUpdatedState(onDelete)
    val pressed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Box(
        Modifier
            .size(52.dp, 44.dp)
            .background(
                if (pressed.value) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
                RoundedCornerShape(10.dp),
            )
            .pointerInput(Unit) { keyPointerGesture(scope, pressed, currentDelete) }
            .semantics {
                contentDescription = description
                role = Role.Button
                onClick { currentDelete.value(); true }
            }
            .testTag("ai_delete"),
        contentAlignment = Alignment.Center,
    ) {
        ImeIconView(ImeIcon.Backspace, tint = MaterialTheme.colorScheme.onSurface)
    }
}
