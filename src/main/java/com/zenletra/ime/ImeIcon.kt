/*
 * Defines a fixed set of keyboard icons and draws each one as Compose line art on a 22-unit grid.
 * ImeIconView measures the space it gets and builds a RasterIconKey from the icon, tint, pixel
 * size and density. It then shows the bitmap that RasterIcons.bitmap returns for that key, through
 * a remembered BitmapPainter. drawIcon is a DrawScope extension that scales the grid to the
 * current draw size, then switches on the icon to stroke or fill its shapes in the tint. Mirrored
 * pairs share one drawing under a horizontal flip about the grid centre.
 */
package com.zenletra.ime

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** The keyboard's line icons, each drawn by drawIcon. */
enum class ImeIcon {
    /**
     * Several entries share a drawing in drawIcon: Backspace and Delete look the same,
     * ForwardDelete is their mirror image, Redo mirrors Undo, and Reply and Chat share one speech
     * bubble.
     */
    Keyboard, Layout, Microphone, Vibrate, ChevronDown, ChevronUp, ChevronRight, ChevronLeft, Check,
    Close, More, Settings, Face, Spark, Image, Clipboard, Translate, Backspace, Delete, ForwardDelete,
    Return, Shift, Tools, Function, Reply, Chat, SelectAll, Copy, Cut, Undo, Redo, Clear, Heart,
    Briefcase, Bolt, Moon, Leaf, Theme,
}

/** 统一图标：圆角描边、输入法常用符号，按实际尺寸栅格化后显示。 */
@Composable
fun ImeIconView(icon: ImeIcon, modifier: Modifier = Modifier, tint: Color = Color(0xFF424754)) {
    val density = LocalDensity.current
    // The caller's modifier comes before size(22.dp), so any size the caller sets constrains it.
    // The box is 22dp only when the caller leaves that much room.
    BoxWithConstraints(modifier = modifier.size(22.dp)) {
        // The raster size is the box's smaller side in whole pixels, clamped to 1..512. For
        // example, 22dp at density 3 gives 66px. A zero-sized box still yields 1px, and very large
        // boxes stop at 512px.
        val rasterSizePx = with(density) { minOf(maxWidth, maxHeight).roundToPx() }.coerceIn(1, 512)
        // Tint, pixel size and density all go into the key, so a change to any of them, or to the
        // icon, gives a different key.
        val rasterKey = RasterIconKey(
            icon = icon,
            argb = tint.toArgb(),
            pixels = rasterSizePx,
            density = density.density,
        )
        // remember compares this key with the previous one. RasterIcons.bitmap runs again only
        // when the key differs, and otherwise the stored bitmap is reused across recompositions.
        val bitmap: ImageBitmap = remember(rasterKey) { RasterIcons.bitmap(rasterKey) }
        // The painter is rebuilt only when the bitmap instance changes.
        val painter = remember(bitmap) { BitmapPainter(bitmap) }
        // With a null contentDescription, the icon is skipped by accessibility services. Image's
        // default Fit scaling and centre alignment place the square bitmap inside a box that may
        // not be square.
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * All coordinates below are grid units from 0 to 22. The outer transform maps them to pixels, and
 * the icon is drawn in the given tint.
 */
internal fun DrawScope.drawIcon(icon: ImeIcon, tint: Color) {
    // The stroke width is also in grid units and scales with the shapes. At a 44px draw size the
    // scale is 2, so strokes come out 3.4px wide.
    val strokeWidth = 1.7f
    val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Icons are designed on a 22×22 grid and scaled to the available size.
    val scale = size.minDimension / 22f
    // The scale pivots on Offset.Zero and uses the smaller dimension. On a 40×30 area the scale is
    // 30/22 ≈ 1.36, and the grid fills a 30×30 square at the left. The icon is therefore pinned to
    // the top-left, not centred.
    withTransform({
        scale(scale, scale, pivot = Offset.Zero)
    }) {
        when (icon) {
            ImeIcon.Keyboard -> {
                // The keyboard frame spans x 2..20 and y 4..18. Inside it are three filled key
                // dots and a space-bar line.
                drawRoundRect(tint, topLeft = Offset(2f, 4f), size = Size(18f, 14f), cornerRadius = CornerRadius(3f), style = stroke)
                for (x in listOf(6f, 10f, 14f)) drawCircle(tint, 1.1f, Offset(x, 9f))
                drawLine(tint, Offset(6f, 14f), Offset(16f, 14f), strokeWidth, StrokeCap.Round)
            }
            ImeIcon.Layout -> {
                // Four 7×6 tiles sit at x 3..10 and 12..19, with a two-unit gap between them.
                drawRoundRect(tint, topLeft = Offset(3f, 4f), size = Size(7f, 6f), cornerRadius = CornerRadius(1.5f), style = stroke)
                drawRoundRect(tint, topLeft = Offset(12f, 4f), size = Size(7f, 6f), cornerRadius = CornerRadius(1.5f), style = stroke)
                drawRoundRect(tint, topLeft = Offset(3f, 12f), size = Size(7f, 6f), cornerRadius = CornerRadius(1.5f), style = stroke)
                drawRoundRect(tint, topLeft = Offset(12f, 12f), size = Size(7f, 6f), cornerRadius = CornerRadius(1.5f), style = stroke)
            }
            ImeIcon.Microphone -> {
                // No style is passed, so the mic head is filled. Its corner radius of 3 is half
                // its width of 6, which makes it a capsule.
                drawRoundRect(tint, topLeft = Offset(8f, 2f), size = Size(6f, 11f), cornerRadius = CornerRadius(3f))
                // The two cubics form a U of radius 6 around (11,11). Their control points sit 3.3
                // units out, about 0.55 of the radius, which is the usual quarter-circle
                // approximation.
                val arc = Path().apply {
                    moveTo(5f, 9f); lineTo(5f, 11f)
                    cubicTo(5f, 14.3f, 7.7f, 17f, 11f, 17f)
                    cubicTo(14.3f, 17f, 17f, 14.3f, 17f, 11f)
                    lineTo(17f, 9f)
                }
                drawPath(arc, tint, style = stroke)
                drawLine(tint, Offset(11f, 17f), Offset(11f, 20f), strokeWidth, StrokeCap.Round)
                drawLine(tint, Offset(8f, 20f), Offset(14f, 20f), strokeWidth, StrokeCap.Round)
            }
            ImeIcon.Vibrate -> {
                // The phone body is outlined. The short outer marks at x 3 and 19 are 2 units
                // wide, and the longer inner marks are 1.5 units wide.
                drawRoundRect(tint, topLeft = Offset(7f, 4f), size = Size(8f, 14f), cornerRadius = CornerRadius(2f), style = stroke)
                drawLine(tint, Offset(3f, 8f), Offset(3f, 14f), 2f, StrokeCap.Round)
                drawLine(tint, Offset(19f, 8f), Offset(19f, 14f), 2f, StrokeCap.Round)
                drawLine(tint, Offset(4.5f, 6f), Offset(4.5f, 16f), 1.5f, StrokeCap.Round)
                drawLine(tint, Offset(17.5f, 6f), Offset(17.5f, 16f), 1.5f, StrokeCap.Round)
            }
            ImeIcon.ChevronDown -> {
                // Chevron strokes use fixed widths heavier than strokeWidth. Both segments share
                // an endpoint, so the round caps form a rounded tip.
                drawLine(tint, Offset(5f, 8f), Offset(11f, 14f), 2.4f, StrokeCap.Round)
                drawLine(tint, Offset(11f, 14f), Offset(17f, 8f), 2.4f, StrokeCap.Round)
            }
            ImeIcon.ChevronUp -> {
                drawLine(tint, Offset(5f, 14f), Offset(11f, 8f), 2.4f, StrokeCap.Round)
                drawLine(tint, Offset(11f, 8f), Offset(17f, 14f), 2.4f, StrokeCap.Round)
            }
            ImeIcon.ChevronRight -> {
                drawLine(tint, Offset(8f, 5f), Offset(14f, 11f), 2.2f, StrokeCap.Round)
                drawLine(tint, Offset(14f, 11f), Offset(8f, 17f), 2.2f, StrokeCap.Round)
            }
            ImeIcon.ChevronLeft -> {
                drawLine(tint, Offset(14f, 5f), Offset(8f, 11f), 2.2f, StrokeCap.Round)
                drawLine(tint, Offset(8f, 11f), Offset(14f, 17f), 2.2f, StrokeCap.Round)
            }
            ImeIcon.Check -> {
                // The check mark's short leg drops to (9,16) and its long leg rises to (18,6).
                drawLine(tint, Offset(4f, 11f), Offset(9f, 16f), 2.5f, StrokeCap.Round)
                drawLine(tint, Offset(9f, 16f), Offset(18f, 6f), 2.5f, StrokeCap.Round)
            }
            ImeIcon.Close -> {
                drawLine(tint, Offset(5f, 5f), Offset(17f, 17f), 2.4f, StrokeCap.Round)
                drawLine(tint, Offset(17f, 5f), Offset(5f, 17f), 2.4f, StrokeCap.Round)
            }
            // The dot radius equals strokeWidth, which keeps the dots as heavy as the
            // outlined icons.
            ImeIcon.More -> listOf(5f, 11f, 17f).forEach { x -> drawCircle(tint, 1.7f, Offset(x, 11f)) }
            ImeIcon.Settings -> {
                // Eight teeth, each outlined by four (angle offset, radius) points.
                val gear = Path()
                // The angle is i·45° plus the point's offset, minus 90°. The −90° puts tooth 0 at
                // the top, because y grows downward. For example, i=0, j=1 gives −99° at radius
                // 9.2, which lands near (9.56, 1.91). Each tooth's outer tip spans ±9°, and the
                // gap between teeth is 9° at radius 7.2.
                repeat(8) { i ->
                    listOf(
                        -18f to 7.2f,
                        -9f to 9.2f,
                        9f to 9.2f,
                        18f to 7.2f,
                    ).forEachIndexed { j, (angle, radius) ->
                        val a = Math.toRadians((i * 45f + angle - 90f).toDouble())
                        val x = 11f + cos(a).toFloat() * radius
                        val y = 11f + sin(a).toFloat() * radius
                        // Only the very first point starts a subpath. All 32 points therefore form
                        // one continuous outline, and close() joins the last point back to the
                        // first.
                        if (i == 0 && j == 0) gear.moveTo(x, y) else gear.lineTo(x, y)
                    }
                }
                gear.close()
                drawPath(gear, tint, style = stroke)
                // The hub circle is drawn separately from the tooth outline.
                drawCircle(tint, 2.8f, Offset(11f, 11f), style = stroke)
            }
            ImeIcon.Face -> {
                drawCircle(tint, 9f, Offset(11f, 11f), style = stroke)
                drawCircle(tint, 1f, Offset(8f, 9f))
                drawCircle(tint, 1f, Offset(14f, 9f))
                // The mouth is an arc from 20° to 160°, measured clockwise from three o'clock.
                // With y pointing down, that is the lower part of the 8×9 oval, so it reads as a
                // smile.
                drawArc(tint, 20f, 140f, false, Offset(7f, 7f), Size(8f, 9f), style = stroke)
            }
            ImeIcon.Spark -> {
                val path = Path().apply {
                    // This is a closed eight-vertex star. Its four tips point up, right, down and
                    // left, with inner corners between them.
                    moveTo(11f, 2f); lineTo(13f, 8f); lineTo(19f, 11f); lineTo(13f, 13f)
                    lineTo(11f, 20f); lineTo(9f, 13f); lineTo(3f, 11f); lineTo(9f, 8f); close()
                }
                drawPath(path, tint, style = stroke)
            }
            ImeIcon.Image -> {
                drawRoundRect(tint, topLeft = Offset(4f, 5f), size = Size(16f, 14f), cornerRadius = CornerRadius(2f), style = stroke)
                // A filled sun dot sits above an open mountain polyline.
                drawCircle(tint, 1.35f, Offset(9f, 9f))
                drawPath(
                    Path().apply { moveTo(5f, 16f); lineTo(9f, 13f); lineTo(11f, 15f); lineTo(15f, 11f); lineTo(19f, 15f) },
                    tint, style = stroke,
                )
            }
            ImeIcon.Clipboard -> {
                drawRoundRect(tint, topLeft = Offset(5f, 5f), size = Size(12f, 14f), cornerRadius = CornerRadius(2f), style = stroke)
                // The clip spans y 2..6 and overlaps the board's top edge at y 5.
                drawRoundRect(tint, topLeft = Offset(8f, 2f), size = Size(6f, 4f), cornerRadius = CornerRadius(2f), style = stroke)
            }
            ImeIcon.Translate -> {
                drawLine(tint, Offset(3f, 5f), Offset(13f, 5f), 1.7f, StrokeCap.Round)
                drawLine(tint, Offset(8f, 2.5f), Offset(8f, 5f), 1.7f, StrokeCap.Round)
                // Each moveTo starts a new subpath, so one drawPath strokes disjoint pieces. They
                // are two curved strokes on the left and a peaked shape with a crossbar at y 15.5
                // on the right.
                val p = Path().apply {
                    moveTo(11f, 5f); quadraticTo(10f, 11f, 3.5f, 14f); moveTo(5f, 8f); quadraticTo(7f, 11.5f, 11f, 13.5f)
                    moveTo(12f, 19f); lineTo(16f, 9f); lineTo(20f, 19f)
                    moveTo(13.5f, 15.5f); lineTo(18.5f, 15.5f)
                }
                drawPath(p, tint, style = stroke)
            }
            // scale(−1, 1) about (11,11) maps each x to 22 − x. The left tip near x 2.5 moves to
            // 19.5 in ForwardDelete. This transform nests inside the grid scale, so its pivot is
            // in grid units.
            ImeIcon.Backspace, ImeIcon.Delete, ImeIcon.ForwardDelete -> withTransform({
                if (icon == ImeIcon.ForwardDelete) {
                    scale(-1f, 1f, pivot = Offset(11f, 11f))
                }
            }) {
                val p = Path().apply {
                    // The outline is a body from x 8.7 to 20 with quadratic-rounded corners. It
                    // tapers to a point near (1.8, 11) on the left.
                    moveTo(8.7f, 4.5f); lineTo(18.4f, 4.5f); quadraticTo(20f, 4.5f, 20f, 6.1f)
                    lineTo(20f, 15.9f); quadraticTo(20f, 17.5f, 18.4f, 17.5f); lineTo(8.7f, 17.5f)
                    quadraticTo(8f, 17.5f, 7.5f, 17f); lineTo(2.5f, 11.7f); quadraticTo(1.8f, 11f, 2.5f, 10.3f)
                    lineTo(7.5f, 5f); quadraticTo(8f, 4.5f, 8.7f, 4.5f); close()
                }
                drawPath(p, tint, style = stroke)
                // The cross sits inside the body, centred at (14.5, 11).
                drawLine(tint, Offset(11.5f, 8.5f), Offset(16.5f, 13.5f), strokeWidth, StrokeCap.Round)
                drawLine(tint, Offset(16.5f, 8.5f), Offset(11.5f, 13.5f), strokeWidth, StrokeCap.Round)
            }
            ImeIcon.Return -> {
                // The first subpath runs down the right side, turns with a quadratic and goes left
                // to (3.5,13). The second subpath draws the arrowhead at that end.
                val p = Path().apply { moveTo(18.5f, 4.5f); lineTo(18.5f, 10f); quadraticTo(18.5f, 13f, 15.5f, 13f); lineTo(3.5f, 13f); moveTo(8f, 8.5f); lineTo(3.5f, 13f); lineTo(8f, 17.5f) }
                drawPath(p, tint, style = stroke)
            }
            ImeIcon.Shift -> {
                // This closed arrow has a head from x 3.5 to 18.5 and a stem from x 8 to 14.
                val p = Path().apply { moveTo(11f, 3f); lineTo(3.5f, 11f); lineTo(8f, 11f); lineTo(8f, 18f); lineTo(14f, 18f); lineTo(14f, 11f); lineTo(18.5f, 11f); close() }
                drawPath(p, tint, style = stroke)
            }
            ImeIcon.Tools -> {
                drawLine(tint, Offset(3f, 6f), Offset(19f, 6f), 1.8f, StrokeCap.Round)
                drawLine(tint, Offset(3f, 11f), Offset(19f, 11f), 1.8f, StrokeCap.Round)
                drawLine(tint, Offset(3f, 16f), Offset(19f, 16f), 1.8f, StrokeCap.Round)
                // The filled knobs sit at a different x on each slider line.
                drawCircle(tint, 1.7f, Offset(8f, 6f)); drawCircle(tint, 1.7f, Offset(14f, 11f)); drawCircle(tint, 1.7f, Offset(10f, 16f))
            }
            ImeIcon.Function -> {
                drawRoundRect(tint, topLeft = Offset(2f, 3f), size = Size(18f, 16f), cornerRadius = CornerRadius(3f), style = stroke)
                drawPath(
                    Path().apply { moveTo(10f, 7f); lineTo(6f, 7f); lineTo(6f, 15f); moveTo(6f, 11f); lineTo(9f, 11f); moveTo(12f, 15f); lineTo(12f, 10f); moveTo(12f, 12f); cubicTo(12f, 9f, 16f, 9f, 16f, 12f); lineTo(16f, 15f) },
                    tint, style = stroke,
                )
            }
            // Reply and Chat share the bubble, whose tail reaches (5,20). Reply adds a filled
            // star, because drawPath is called without a style. Chat adds three dots instead.
            ImeIcon.Reply, ImeIcon.Chat -> {
                val bubble = Path().apply {
                    moveTo(6f, 3.5f); lineTo(16f, 3.5f); quadraticTo(20f, 3.5f, 20f, 7.5f); lineTo(20f, 13f)
                    quadraticTo(20f, 17f, 16f, 17f); lineTo(10f, 17f); lineTo(5f, 20f); lineTo(5f, 17f)
                    quadraticTo(2f, 16.5f, 2f, 13f); lineTo(2f, 7.5f); quadraticTo(2f, 3.5f, 6f, 3.5f); close()
                }
                drawPath(bubble, tint, style = stroke)
                if (icon == ImeIcon.Reply) {
                    val spark = Path().apply {
                        moveTo(11f, 5.5f); lineTo(12.5f, 9f); lineTo(16f, 10.5f); lineTo(12.5f, 12f)
                        lineTo(11f, 15f); lineTo(9.5f, 12f); lineTo(6f, 10.5f); lineTo(9.5f, 9f); close()
                    }
                    drawPath(spark, tint)
                } else {
                    listOf(7f, 11f, 15f).forEach { x -> drawCircle(tint, 1f, Offset(x, 10.5f)) }
                }
            }
            ImeIcon.SelectAll -> {
                drawPath(
                    Path().apply {
                        // Each corner bracket is its own subpath, so no lines join the corners.
                        moveTo(7f, 3f); lineTo(3f, 3f); lineTo(3f, 7f)
                        moveTo(15f, 3f); lineTo(19f, 3f); lineTo(19f, 7f)
                        moveTo(19f, 15f); lineTo(19f, 19f); lineTo(15f, 19f)
                        moveTo(7f, 19f); lineTo(3f, 19f); lineTo(3f, 15f)
                    },
                    tint, style = stroke,
                )
                // The centre square uses sharp corners, unlike most shapes here.
                drawRect(tint, topLeft = Offset(7f, 7f), size = Size(8f, 8f), style = stroke)
            }
            ImeIcon.Copy -> {
                drawRoundRect(tint, topLeft = Offset(7f, 7f), size = Size(12f, 13f), cornerRadius = CornerRadius(2f), style = stroke)
                // This open path traces only the top and left edges of a rear sheet, so it appears
                // to sit behind the front sheet.
                drawPath(Path().apply { moveTo(15f, 4f); quadraticTo(15f, 2.5f, 13f, 2.5f); lineTo(5f, 2.5f); quadraticTo(3f, 2.5f, 3f, 4.5f); lineTo(3f, 14f); quadraticTo(3f, 16f, 4.5f, 16f) }, tint, style = stroke)
            }
            ImeIcon.Cut -> {
                drawCircle(tint, 3f, Offset(5.5f, 16f), style = stroke); drawCircle(tint, 3f, Offset(16.5f, 16f), style = stroke)
                // The two blades start near the ring tops and cross on their way up to the far top
                // corners.
                drawPath(Path().apply { moveTo(7.5f, 13.8f); lineTo(17f, 3f); moveTo(14.5f, 13.8f); lineTo(5f, 3f) }, tint, style = stroke)
            }
            ImeIcon.Undo, ImeIcon.Redo -> withTransform({
                if (icon == ImeIcon.Redo) scale(-1f, 1f, pivot = Offset(11f, 11f))
            }) {
                drawPath(
                    Path().apply { moveTo(8f, 4f); lineTo(3f, 9f); lineTo(8f, 14f); moveTo(3f, 9f); lineTo(11f, 9f); quadraticTo(19f, 9f, 19f, 17.5f) },
                    tint, style = stroke,
                )
            }
            ImeIcon.Clear -> {
                drawPath(
                    Path().apply {
                        // The subpaths are the lid line, the handle on the lid, the can body open
                        // at the top, and two inner slats.
                        moveTo(3.5f, 6f); lineTo(18.5f, 6f); moveTo(8f, 6f); lineTo(9f, 3f); lineTo(13f, 3f); lineTo(14f, 6f)
                        moveTo(5f, 6f); lineTo(6f, 19f); lineTo(16f, 19f); lineTo(17f, 6f)
                        moveTo(9f, 9.5f); lineTo(9.5f, 15.5f); moveTo(13f, 9.5f); lineTo(12.5f, 15.5f)
                    },
                    tint, style = stroke,
                )
            }
            ImeIcon.Heart -> {
                val p = Path().apply {
                    // Four cubics, mirrored about x 11, meet at the bottom point (11,19) and the
                    // top notch (11,7).
                    moveTo(11f, 19f); cubicTo(9f, 17f, 2f, 12.5f, 2f, 8f); cubicTo(2f, 2.5f, 8.5f, 2f, 11f, 7f)
                    cubicTo(13.5f, 2f, 20f, 2.5f, 20f, 8f); cubicTo(20f, 12.5f, 13f, 17f, 11f, 19f); close()
                }
                drawPath(p, tint, style = stroke)
            }
            ImeIcon.Briefcase -> {
                drawRoundRect(tint, topLeft = Offset(2f, 7f), size = Size(18f, 12f), cornerRadius = CornerRadius(2f), style = stroke)
                // The second path draws the handle, a curved flap line across the case, and a
                // short clasp in the middle.
                drawPath(Path().apply { moveTo(7.5f, 7f); lineTo(8f, 3.5f); lineTo(14f, 3.5f); lineTo(14.5f, 7f); moveTo(2f, 11f); quadraticTo(11f, 15f, 20f, 11f); moveTo(11f, 13f); lineTo(11f, 15f) }, tint, style = stroke)
            }
            ImeIcon.Bolt -> drawPath(Path().apply { moveTo(13f, 2f); lineTo(4f, 12f); lineTo(10f, 12f); lineTo(8.5f, 20f); lineTo(18f, 9f); lineTo(12f, 9f); close() }, tint, style = stroke)
            // The third cubic runs back inside the first two to the start point, and this carves
            // out the crescent.
            ImeIcon.Moon -> drawPath(Path().apply { moveTo(15f, 3f); cubicTo(5f, 1f, 0f, 12f, 7f, 18f); cubicTo(12f, 22f, 19f, 18f, 20f, 13f); cubicTo(12f, 16f, 8f, 7f, 15f, 3f); close() }, tint, style = stroke)
            // After the leaf outline closes, a second subpath draws the stem and midrib curve.
            ImeIcon.Leaf -> drawPath(Path().apply { moveTo(5f, 16.5f); cubicTo(0.5f, 5f, 12f, 6f, 19f, 2.5f); cubicTo(19f, 11f, 17f, 20.5f, 5f, 16.5f); close(); moveTo(3f, 19.5f); quadraticTo(8f, 13f, 14f, 9f) }, tint, style = stroke)
            ImeIcon.Theme -> {
                drawCircle(tint, 9f, Offset(11f, 11f), style = stroke)
                // useCenter with the default fill paints the wedge from −90° sweeping 180°
                // clockwise. That fills the right half of the ring, whose bounds (2..20) match the
                // radius-9 circle.
                drawArc(tint, -90f, 180f, true, Offset(2f, 2f), Size(18f, 18f))
            }
        }
    }
}
