package com.zenletra.ime

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI

/** Side of one dictation control: each edit button, the confirm button and the control row. */
internal val DictationControlSize: Dp = 48.dp

/**
 * The toolbar dictation panel. The badge phase, status line and action label follow the voice
 * state; an error from the toolbar wins over the state's own phase.
 */
@Composable
internal fun DictationPanel(
    state: VoiceUiState,
    error: String?,
    style: DictationVisualStyle,
    modifier: Modifier,
    onToggle: () -> Unit,
    editEnabled: Boolean,
    onEdit: (VoiceEditorAction) -> Unit,
) {
    val badgePhase = when {
        error != null || state.phase == VoicePhase.ERROR -> DictationBadgePhase.ERROR
        state.starting -> DictationBadgePhase.STARTING
        state.phase == VoicePhase.LISTENING || state.phase == VoicePhase.LOCKED -> DictationBadgePhase.LISTENING
        state.phase == VoicePhase.PROCESSING -> DictationBadgePhase.PROCESSING
        else -> DictationBadgePhase.IDLE
    }
    val failed = stringResource(R.string.ime_dictation_failed)
    val status = when (badgePhase) {
        DictationBadgePhase.IDLE -> stringResource(R.string.ime_dictation_idle)
        DictationBadgePhase.STARTING -> stringResource(R.string.ime_dictation_preparing)
        DictationBadgePhase.LISTENING -> stringResource(R.string.ime_dictation_listening)
        DictationBadgePhase.PROCESSING -> stringResource(R.string.ime_dictation_finishing)
        DictationBadgePhase.ERROR -> error ?: state.message.ifBlank { failed }
    }
    val actionLabel = when (badgePhase) {
        DictationBadgePhase.IDLE -> stringResource(R.string.ime_dictation_start)
        DictationBadgePhase.STARTING -> stringResource(R.string.ime_dictation_cancel_start)
        DictationBadgePhase.LISTENING, DictationBadgePhase.PROCESSING -> stringResource(R.string.ime_dictation_stop)
        DictationBadgePhase.ERROR -> stringResource(R.string.ime_dictation_retry)
    }
    val transcriptExpanded = remember { mutableStateOf(false) }
    val content = DictationPanelContent(
        badgePhase = badgePhase,
        state = state,
        finishing = badgePhase == DictationBadgePhase.PROCESSING,
        actionLabel = actionLabel,
        onToggle = onToggle,
        status = status,
        listening = badgePhase == DictationBadgePhase.LISTENING,
        style = style,
        transcriptExpanded = transcriptExpanded,
        editEnabled = editEnabled,
        onEdit = onEdit,
    )
    BoxWithConstraints(modifier) { with(content) { invoke() } }
}

/** The listening mark in the chosen style; the level is eased so steps between reports glide. */
@Composable
internal fun DictationListeningMark(level: Float, style: DictationVisualStyle, modifier: Modifier) {
    val ink = MaterialTheme.colorScheme.primary
    val shown by animateFloatAsState(if (level.isFinite()) level.coerceIn(0f, 1f) else 0f, label = "dictationLevel")
    val wavePhase by rememberInfiniteTransition(label = "dictationWave").animateFloat(
        initialValue = 0f,
        targetValue = (2 * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "dictationWavePhase",
    )
    Canvas(modifier) {
        when (style) {
            DictationVisualStyle.WAVEFORM -> drawVoiceWave(shown, wavePhase, ink)
            DictationVisualStyle.BLOOM -> drawBloom(shown, ink)
            DictationVisualStyle.SCRUB -> drawScrubWave(shown, ink)
            DictationVisualStyle.MAGNET -> drawMagnetGrid(shown, ink)
        }
    }
}

/** Rounded bars across the width, each as tall as voiceWaveBarHeight gives. */
internal fun DrawScope.drawVoiceWave(level: Float, phase: Float, ink: Color) {
    val bars = 24
    val slot = size.width / bars
    val barWidth = slot * 0.55f
    repeat(bars) { index ->
        val height = size.height * voiceWaveBarHeight(level, phase, index)
        drawRoundRect(
            color = ink,
            topLeft = Offset(slot * index + (slot - barWidth) / 2f, center.y - height / 2f),
            size = Size(barWidth, height),
            cornerRadius = CornerRadius(barWidth / 2f),
        )
    }
}

/** A microphone disc; phases with a ring sweep draw a turning arc of that sweep around it. */
@Composable
internal fun DictationMicBadge(phase: DictationBadgePhase, size: Dp) {
    val error = phase == DictationBadgePhase.ERROR
    val disc = if (error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
    val ink = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    val turn by rememberInfiniteTransition(label = "dictationRing").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
        label = "dictationRingTurn",
    )
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val stroke = this.size.minDimension * 0.07f
            drawCircle(disc, radius = this.size.minDimension / 2f - stroke)
            if (phase.ringSweep > 0f) {
                drawArc(
                    color = ink,
                    startAngle = turn - 90f,
                    sweepAngle = phase.ringSweep,
                    useCenter = false,
                    topLeft = Offset(stroke / 2f, stroke / 2f),
                    size = Size(this.size.width - stroke, this.size.height - stroke),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        ImeIconView(icon = ImeIcon.Microphone, modifier = Modifier.size(size * 0.5f), tint = ink)
    }
}

/** One round editing control of the dictation panel; disabled controls are dimmed. */
@Composable
internal fun DictationEditButton(description: String, tag: String, icon: ImeIcon, enabled: Boolean, onClick: () -> Unit) {
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    Box(
        modifier = Modifier
            .size(DictationControlSize)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .testTag(tag)
            .clickable(enabled = enabled, onClickLabel = description, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        ImeIconView(icon = icon, modifier = Modifier.size(22.dp), tint = if (enabled) tint else tint.copy(alpha = 0.38f))
    }
}

/** The confirm control: filled with the accent while dictation is running, plain otherwise. */
@Composable
internal fun DictationConfirmButton(description: String, running: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(DictationControlSize)
            .clip(CircleShape)
            .background(if (running) colors.primary else colors.surfaceVariant)
            .testTag("voice_confirm")
            .clickable(onClickLabel = description, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        ImeIconView(icon = ImeIcon.Check, modifier = Modifier.size(22.dp), tint = if (running) colors.onPrimary else colors.onSurfaceVariant)
    }
}
