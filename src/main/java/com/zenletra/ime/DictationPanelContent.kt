package com.zenletra.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class DictationPanelContent(
    /**
     * ASR 反馈阶段的语义快照，和真正录音采样解耦。
     */
    private val badgePhase: DictationBadgePhase,
    private val state: VoiceUiState,
    private val finishing: Boolean,
    private val actionLabel: String,
    private val onToggle: () -> Unit,
    private val status: String,
    /**
     * 录音专属状态，决定徽章区绘制波形还是麦克风徽章。
     */
    private val listening: Boolean,
    private val style: DictationVisualStyle,
    /** 转写展开状态，由面板外层持有以便跨区域读取。 */
    private val transcriptExpanded: MutableState<Boolean>,
    private val editEnabled: Boolean,
    private val onEdit: (VoiceEditorAction) -> Unit,
) {
    /**
     * 按可用高度在宽松、紧凑、极简三档之间，显式分配徽章、状态文案和底部按钮的高度。
     */
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // Room left beside four control-sized items, split across both sides and capped at 8dp. On
        // a narrow panel it falls to 0dp instead of going negative.
        val side = ((maxWidth - DictationControlSize * 4) / 2).coerceIn(0.dp, 8.dp)
        val statusLineHeight = MaterialTheme.typography.bodyLarge.lineHeight
        val statusLineHeightDp = with(LocalDensity.current) { statusLineHeight.toDp() }
        val roomyStatusFloor = statusLineHeightDp * 4 + 24.dp
        val spaciousStageHeight = 56.dp + roomyStatusFloor
        // The smallest height at which the badge row is still drawn: padding, the control row, a
        // gap, the 24dp minimum badge, one status line and the trailing 8dp.
        val compactStackHeight = 8.dp + DictationControlSize + 8.dp + 24.dp + statusLineHeightDp + 8.dp
        val canShowStackedStage = maxHeight >= compactStackHeight
        // The roomy tier needs 8dp padding on each side, the control row, two 12dp gaps and the
        // full 56dp-badge stage. If any of that does not fit, the layout drops to the compact
        // tier.
        val canUseRoomyLayout = maxHeight >= 16.dp + DictationControlSize + 24.dp + spaciousStageHeight
        val stackGap = if (canUseRoomyLayout) 12.dp else if (canShowStackedStage) 4.dp else 0.dp
        val compactPadding = when {
            canUseRoomyLayout -> 8.dp
            canShowStackedStage -> 4.dp
            // The minimal tier keeps 1dp padding only while the control row and one status line
            // still fit with 2dp to spare. Below that, the padding is 0.
            maxHeight >= DictationControlSize + statusLineHeightDp + 2.dp -> 1.dp
            else -> 0.dp
        }
        // Clamped at zero so a very short panel gives an empty stage rather than a negative
        // height.
        val availableStageHeight = (maxHeight - compactPadding * 2 - DictationControlSize - stackGap).coerceAtLeast(0.dp)
        /**
         * 紧凑态的徽章高度先扣掉间距、状态行和内边距，再限制在 24dp 到 32dp 之间。
         */
        val badgeSize = when {
            canUseRoomyLayout -> 56.dp
            // For example, with availableStageHeight 80dp, stackGap 4dp and a 24dp status line, 80
            // - 4 - 24 - 8 = 44dp, which is clamped down to 32dp. The second stackGap is the space
            // between the badge and the status box.
            canShowStackedStage -> (availableStageHeight - stackGap - statusLineHeightDp - 8.dp).coerceIn(24.dp, 32.dp)
            else -> 0.dp
        }
        // The stage is capped at badge, gap and the four-line status floor. Any height beyond that
        // stays empty instead of stretching the badge or the status area.
        val stageHeight = availableStageHeight.coerceAtMost(badgeSize + stackGap + roomyStatusFloor)
        Column(
            modifier = Modifier.height(stageHeight + stackGap + DictationControlSize),
            verticalArrangement = Arrangement.spacedBy(stackGap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The whole stage area acts as the toggle button and ignores taps while finishing is
            // true.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("voice_panel_action")
                    .clickable(
                        enabled = !finishing,
                        onClickLabel = actionLabel,
                        role = Role.Button,
                        onClick = onToggle,
                    )
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(stackGap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (canShowStackedStage) {
                    Box(
                        modifier = Modifier
                            .widthIn(max = 180.dp)
                            .fillMaxWidth()
                            .height(badgeSize)
                            .testTag("voice_panel_badge")
                            .then(if (badgePhase == DictationBadgePhase.STARTING || badgePhase == DictationBadgePhase.PROCESSING) Modifier.progressSemantics() else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (listening) {
                            // The waveform is capped at 36dp even when the roomy badge is 56dp
                            // tall.
                            DictationListeningMark(
                                level = state.level,
                                style = style,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 36.dp)
                                    .fillMaxHeight()
                                    .testTag("voice_panel_waveform"),
                            )
                        } else {
                            DictationMicBadge(badgePhase, badgeSize)
                        }
                    }
                }
                val statusScrollState = rememberScrollState()
                // Each new status jumps to the end of the text, so the latest line stays visible
                // when the text is longer than the box.
                LaunchedEffect(status) { statusScrollState.scrollTo(statusScrollState.maxValue) }
                // When the badge row is hidden, the progress semantics move onto the status box,
                // so accessibility services still report STARTING and PROCESSING as in-progress in
                // the smallest layout.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .then(if (!canShowStackedStage && (badgePhase == DictationBadgePhase.STARTING || badgePhase == DictationBadgePhase.PROCESSING)) Modifier.testTag("voice_panel_compact_progress").progressSemantics() else Modifier),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // 录音/识别中显示单行转写胶囊（viewMore 入口）；其余阶段保留原状态文言。
                    val inTranscript = badgePhase == DictationBadgePhase.LISTENING ||
                        badgePhase == DictationBadgePhase.PROCESSING
                    // Only LISTENING and PROCESSING show the pill. A message that is blank after
                    // trimming falls back to the status text.
                    val transcriptText = if (inTranscript) {
                        state.message.trim()
                    } else {
                        ""
                    }
                    if (transcriptText.isNotEmpty()) {
                        Text(
                            text = transcriptText,
                            modifier = Modifier
                                .testTag("voice_panel_transcript")
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable(
                                    onClickLabel = stringResource(R.string.ime_dictation_expand),
                                    role = Role.Button,
                                    onClick = { transcriptExpanded.value = true },
                                )
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        // Scrolling is only enabled when the text overflows, so a short status does
                        // not take scroll gestures.
                        Text(
                            text = status,
                            modifier = Modifier
                                .testTag("voice_panel_status")
                                .fillMaxWidth()
                                .semantics { liveRegion = LiveRegionMode.Polite }
                                .verticalScroll(statusScrollState, enabled = statusScrollState.maxValue > 0),
                            color = if (badgePhase == DictationBadgePhase.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
            // The padding is applied before widthIn, so the 272dp cap limits the buttons and not
            // the side margins.
            Row(
                modifier = Modifier
                    .padding(horizontal = side)
                    .widthIn(max = 272.dp)
                    .fillMaxWidth()
                    .testTag("voice_panel_edits"),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                DictationEditButton(
                    description = stringResource(R.string.ime_fn_undo),
                    tag = "voice_undo",
                    icon = ImeIcon.Undo,
                    enabled = editEnabled,
                    onClick = { onEdit(VoiceEditorAction.UNDO) },
                )
                DictationEditButton(
                    description = stringResource(R.string.ime_fn_backspace_desc),
                    tag = "voice_delete",
                    icon = ImeIcon.Backspace,
                    enabled = editEnabled,
                    onClick = { onEdit(VoiceEditorAction.DELETE) },
                )
                DictationEditButton(
                    description = stringResource(R.string.ime_dictation_newline),
                    tag = "voice_newline",
                    icon = ImeIcon.Return,
                    enabled = editEnabled,
                    onClick = { onEdit(VoiceEditorAction.NEWLINE) },
                )
                // Shares onToggle with the stage tap. Unlike the stage, it is not disabled while
                // finishing.
                DictationConfirmButton(
                    description = stringResource(R.string.ime_confirm),
                    running = listening,
                    onClick = onToggle,
                )
            }
        }
        // 展开态转写弹层：贴底显示，高度为可见区域的一半，宽度占满。
        if (transcriptExpanded.value) {
            // Trimmed the same way as the one-line pill, so the pill and the sheet show the same
            // text.
            val full = state.message.trim()
            // Declared after the main Column so it draws on top of the controls. In this class
            // only the collapse button clears the expanded flag, so the sheet stays open across
            // phase changes.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(maxHeight / 2)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .testTag("voice_panel_transcript_sheet")
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.ime_dictation_transcript),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .testTag("voice_transcript_collapse")
                            .clickable(
                                onClickLabel = stringResource(R.string.ime_dictation_collapse),
                                role = Role.Button,
                                onClick = { transcriptExpanded.value = false },
                            )
                            .semantics {
                                contentDescription = "收起"
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        ImeIconView(
                            icon = ImeIcon.ChevronDown,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // 正文区占满弹层剩余高度，独立滚动，收起按钮/标题常驻不随滚动。
                Text(
                    text = full,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
