package com.zenletra.ime

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI

/**
 * The overlay over the typing area while space is held for voice: the input level as a wave and
 * what releasing will do. It reports its bounds in the root so the gesture can be read against it.
 */
@Composable
internal fun SpaceVoicePanel(level: Float, cancelled: Boolean, onBounds: (Rect) -> Unit, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    val ink = if (cancelled) colors.error else colors.primary
    val shown by animateFloatAsState(if (level.isFinite()) level.coerceIn(0f, 1f) else 0f, label = "spaceVoiceLevel")
    val wavePhase by rememberInfiniteTransition(label = "spaceVoiceWave").animateFloat(
        initialValue = 0f,
        targetValue = (2 * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "spaceVoiceWavePhase",
    )
    Box(
        modifier = modifier
            .onGloballyPositioned { onBounds(it.boundsInRoot()) }
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface.copy(alpha = 0.96f))
            .testTag("space_voice_panel"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A cancelled hold flattens the wave, since releasing will drop the recording.
            Canvas(Modifier.width(160.dp).height(40.dp)) {
                drawVoiceWave(if (cancelled) 0f else shown, wavePhase, ink)
            }
            Text(
                text = if (cancelled) "松开取消" else "说完松开发送，上滑锁定，下滑取消",
                modifier = Modifier
                    .testTag("space_voice_hint")
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = if (cancelled) colors.error else colors.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
