/*
 * Draws three dictation visuals as DrawScope extensions, each filled with one ink color and scaled
 * by level. Bloom rotates eight ovals around a central disc. Scrub wave builds one closed ribbon:
 * sampleEdge traces the top edge left to right, then the bottom edge right to left. Magnet grid
 * draws a 17 by 5 dot grid that tightens toward the center as level rises.
 */
@file:JvmName("DictationVisualStyleKt")

package com.zenletra.ime

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

fun DrawScope.drawBloom(
    level: Float,
    ink: Color,
) {
    val outer = size.minDimension * 0.48f
    // At level 0 petals reach 0.43 of outer; at level 1 they reach the full outer radius.
    val petalLength = outer * (0.43f + 0.57f * level)
    val petalWidth = outer * (0.34f + 0.22f * level)
    repeat(8) { index ->
        val angle = index * (360f / 8f)
        rotate(angle) {
            drawOval(
                color = ink,
                topLeft = Offset(center.x - petalWidth / 2f, center.y - petalLength),
                size = Size(petalWidth, petalLength * 0.78f),
            )
        }
    }
    drawCircle(ink, radius = outer * 0.17f)
}

fun DrawScope.drawScrubWave(
    level: Float,
    ink: Color,
) {
    val samples = 64
    val path = Path()
    for (index in 0..samples) sampleEdge(samples, level, path, index, -1f)
    // Walking back right to left continues the path along the bottom edge, so close() seals one
    // filled shape.
    for (index in samples downTo 0) sampleEdge(samples, level, path, index, 1f)
    path.close()
    drawPath(path, ink)
}

private fun DrawScope.sampleEdge(
    samples: Int,
    level: Float,
    path: Path,
    index: Int,
    sign: Float,
) {
    val position = index / samples.toFloat()
    val envelope = sin(PI * position).toFloat()
    val ripple = sin(position * PI * 5f).toFloat()
    // The envelope is zero at both ends, so the edges pinch to 0.035 of the height there. The
    // ripple term has opposite signs on the two edges, so at level 1, mid-width, with ripple 1,
    // the top offset is 0.085 of the height and the bottom offset is 0.445.
    val offset = size.height * (0.035f + level * envelope * (0.23f + sign * 0.18f * ripple))
    val y = center.y + offset * sign
    // Only the first top point starts the path; every later point draws a line from the previous
    // one.
    if (index == 0 && sign < 0f) {
        path.moveTo(0f, y)
    } else {
        path.lineTo(size.width * position, y)
    }
}

fun DrawScope.drawMagnetGrid(
    level: Float,
    ink: Color,
) {
    val cellWidth = size.width / 17f
    val cellHeight = size.height / 5f
    val cell = minOf(cellWidth, cellHeight)
    for (row in -2..2) {
        for (column in -8..8) {
            // Proximity falls with distance from the center. At level 1 it is 1 for the center dot
            // and about 0.325 for column 8, row 0.
            val proximity = (1f / (1f + abs(column) * 0.26f + abs(row) * 0.16f)) * level
            val radius = cell * (0.21f + proximity * 0.08f)
            drawCircle(
                ink,
                radius = radius,
                center = center + Offset(
                    x = column * cell * (1f - proximity * 0.47f),
                    y = row * cell * (1f - proximity * 0.65f),
                ),
            )
        }
    }
}
