/*
 * Defines keyboard themes and draws their backgrounds in Compose. It holds the built-in theme
 * list, label and lookup helpers, JSON storage for custom themes, and the import and loading of
 * photo backgrounds into app-private storage. A theme's backdrop is either a cropped photo, with
 * key plates written into an offscreen layer, or a gradient with optional artwork, scrim and mount
 * bands. `keyboardBackdrop` is the entry point that combines these pieces. `ThemePreview` renders
 * a small keyboard mock with the same functions so a theme can be judged before it is applied.
 */
package com.zenletra.ime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Used as a key transparency percent, so it gives a key plate alpha of (100 - 16) / 100 = 0.84.
 */
const val DEFAULT_KEY_TRANSPARENCY_PERCENT = 16
const val MAX_CUSTOM_THEMES = 8
/**
 * Upper bound for every stored or applied transparency, so key plates never drop below 0.75 alpha.
 */
const val MAX_KEY_TRANSPARENCY_PERCENT = 25
const val SKIN_PREVIEW_SCRIM = 0.42f

/**
 * Stored custom themes are decoded leniently: unknown fields are skipped, default values are
 * always written, and null fields are left out of the output.
 */
private val themeJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/**
 * Unknown or blank ids map to SYSTEM, so stale or hand-edited ids still give a usable style.
 */
fun keyStyleFromId(id: String): KeyStyle = when (id) {
    "raised" -> KeyStyle.RAISED
    "flat" -> KeyStyle.FLAT
    "outline" -> KeyStyle.OUTLINE
    "pill" -> KeyStyle.PILL
    "glass" -> KeyStyle.GLASS
    else -> KeyStyle.SYSTEM
}

/**
 * For example, 40 becomes 25 and -5 becomes 0.
 */
fun clampKeyTransparencyPercent(percent: Int): Int =
    percent.coerceIn(0, MAX_KEY_TRANSPARENCY_PERCENT)

/**
 * Turns the clamped percent into an opacity: 16 gives 0.84 and 30 is clamped to 25, which gives
 * 0.75.
 */
fun themeKeyPlateAlpha(transparencyPercent: Int): Float =
    (100 - clampKeyTransparencyPercent(transparencyPercent)) / 100f

/**
 * Builds a new list on every call. Entries that leave preferDark unset let ThemePreview follow its
 * dark argument when the value is null; ids here are also matched against the colorTheme setting.
 */
fun builtInThemes(): List<ThemeSpec> = listOf(
    ThemeSpec("warm", "温馨", "warm", "raised", preferDark = false),
    ThemeSpec("meadow", "春野", "mint", "pill", backdrop = "meadow", preferDark = false),
    ThemeSpec("lantern", "灯会", "sunset", "pill", backdrop = "lantern", preferDark = false),
    ThemeSpec("duskglow", "暮色", "violet", "glass", backdrop = "duskglow", preferDark = true),
    ThemeSpec("ocean", "海蓝", "ocean", "raised"),
    ThemeSpec("violet", "暮紫", "violet", "raised"),
    ThemeSpec("mint", "青松", "mint", "flat", backdrop = "mist"),
    ThemeSpec("sunset", "暖橙", "sunset", "pill", backdrop = "dusk"),
    ThemeSpec("glass-night", "夜色玻璃", "ocean", "glass", backdrop = "night", preferDark = true),
    ThemeSpec("paper", "纸感描边", "sunset", "outline", backdrop = "paper", preferDark = false),
    ThemeSpec("field-frame", "色域画框", "ocean", "glass", backdrop = "field", mount = "frame"),
    ThemeSpec("splash-mat", "泼彩卡纸", "sunset", "pill", backdrop = "splash", mount = "mat"),
    ThemeSpec("geo-float", "构成悬浮", "violet", "outline", backdrop = "geo", mount = "float"),
    ThemeSpec("ink-frame", "水墨装裱", "mint", "flat", backdrop = "ink", mount = "frame", preferDark = false),
)

fun keyStyleLabel(id: String): String = when (id) {
    "raised" -> "立体"
    "flat" -> "扁平"
    "outline" -> "描边"
    "pill" -> "胶囊"
    "glass" -> "玻璃"
    else -> "默认"
}

/**
 * These are exactly the kinds that drawArtwork paints; any other kind shows only the gradient from
 * backdropBrush.
 */
fun isArtwork(kind: String): Boolean =
    kind == "field" || kind == "splash" || kind == "geo" || kind == "ink" ||
        kind == "meadow" || kind == "lantern" || kind == "duskglow"

/**
 * Only photo and artwork backdrops use the theme's key transparency; ThemePreview gives every
 * other backdrop fully opaque plates.
 */
fun hasThemeKeyTransparency(kind: String, hasImage: Boolean): Boolean =
    hasImage || isArtwork(kind)

fun hasMount(mount: String): Boolean =
    mount == "mat" || mount == "frame" || mount == "float"

/**
 * An image takes precedence over the backdrop id, so a photo theme is labelled as a picture
 * whatever its backdrop field holds.
 */
fun backdropLabel(id: String, hasImage: Boolean): String = when {
    hasImage -> "图片背景"
    id == "dusk" -> "暮光"
    id == "night" -> "夜色"
    id == "mist" -> "薄雾"
    id == "paper" -> "纸感"
    id == "field" -> "色域"
    id == "splash" -> "泼彩"
    id == "geo" -> "构成"
    id == "ink" -> "水墨"
    id == "meadow" -> "春野"
    id == "lantern" -> "灯会"
    id == "duskglow" -> "暮色"
    else -> "纯色"
}

fun mountLabel(id: String): String = when (id) {
    "mat" -> "卡纸"
    "frame" -> "画框"
    "float" -> "悬浮"
    else -> "不装裱"
}

/**
 * Joins the backdrop label with the mount label using a full-width comma, and omits the mount part
 * when no mount is set.
 */
fun themeLookLabel(spec: ThemeSpec): String {
    val base = backdropLabel(spec.backdrop, spec.imageFile.isNotBlank())
    val mountPart = if (hasMount(spec.mount)) "，${mountLabel(spec.mount)}" else ""
    return "$base$mountPart"
}

/**
 * A non-blank appearanceId matches by id, including custom themes. Otherwise only a built-in theme
 * whose id equals colorTheme counts as selected.
 */
fun themeIsSelected(spec: ThemeSpec, appearanceId: String, colorTheme: String): Boolean =
    if (appearanceId.isNotBlank()) spec.id == appearanceId
    else spec.id == colorTheme && !spec.custom

/**
 * Built-ins come first, so a custom theme that reuses a built-in id never wins. When nothing
 * matches, the warm theme's display name is returned.
 */
fun currentThemeName(appearanceId: String, colorTheme: String, custom: List<ThemeSpec>): String {
    val all = builtInThemes() + custom
    return all.firstOrNull { themeIsSelected(it, appearanceId, colorTheme) }?.name ?: "温馨"
}

/**
 * Returns an error message for the UI, or null when the name is valid. The length limit counts
 * UTF-16 chars after trimming.
 */
fun validateThemeName(name: String): String? {
    val trimmed = name.trim()
    if (trimmed.isEmpty()) return "请填写主题名称"
    if (trimmed.length > 16) return "名称最多 16 个字"
    return null
}

fun encodeCustomThemes(themes: List<ThemeSpec>): String =
    themeJson.encodeToString(ListSerializer(ThemeSpec.serializer()), themes)

/**
 * Blank or malformed input yields an empty list instead of throwing. Entries that are not custom,
 * or that lack an id or name, are dropped before the cap of 8 is applied, so valid themes fill the
 * cap.
 */
fun decodeCustomThemes(raw: String): List<ThemeSpec> {
    if (raw.isBlank()) return emptyList()
    return runCatching {
        themeJson.decodeFromString(ListSerializer(ThemeSpec.serializer()), raw)
    }.getOrDefault(emptyList()).filter { it.custom && it.id.isNotBlank() && it.name.isNotBlank() }
        .take(MAX_CUSTOM_THEMES)
        .map { it.copy(keyTransparencyPercent = clampKeyTransparencyPercent(it.keyTransparencyPercent)) }
}

/**
 * Must point to the same directory that importThemeImage writes, so stored file names resolve to
 * the imported images.
 */
fun themeImageFile(context: Context, fileName: String): File =
    File(File(context.filesDir, "keyboard-themes"), fileName)

/**
 * Copies the picked image into app storage as a downscaled JPEG that overwrites fileName. Failures
 * surface as IllegalArgumentException from require or IllegalStateException from error or check,
 * with a user-facing message.
 */
fun importThemeImage(context: Context, uri: Uri, fileName: String) {
    val directory = File(context.filesDir, "keyboard-themes").apply { mkdirs() }
    val destination = File(directory, fileName)
    context.contentResolver.openInputStream(uri).use { input ->
        require(input != null) { "无法读取这张图片" }
        val bytes = ByteArrayOutputStream().use { output ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // Checked before each write, so reading stops as soon as the total would pass 12
                // MB and never buffers much more than that.
                require(output.size() + count <= 12 * 1024 * 1024) { "图片需小于 12 MB" }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
        // This first pass reads only the dimensions, so the full-size pixels are never allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取这张图片" }
        var sample = 1
        // Doubles the sample until both sides fit in 1280 px, using integer division. For example,
        // 4000x3000 fails at 1 (4000) and at 2 (2000), and fits at 4 (1000x750), so sample is 4.
        while (bounds.outWidth / sample > 1280 || bounds.outHeight / sample > 1280) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: error("无法读取这张图片")
        // The bitmap is recycled even when opening the file or compressing it fails.
        try {
            destination.outputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)) { "无法保存图片" }
            }
        } finally {
            bitmap.recycle()
        }
    }
}

/**
 * Returns null for a blank name, while the file is still loading on the IO dispatcher, and when
 * the file is missing or cannot be decoded. Callers therefore treat a photo theme as imageless
 * until the load finishes.
 */
@Composable
fun rememberThemeImage(fileName: String): ImageBitmap? {
    if (fileName.isBlank()) return null
    val context = LocalContext.current
    // key restarts the producer state whenever fileName changes, so the previous theme's bitmap is
    // not shown for the new name.
    return key(fileName) {
        val bitmap by produceState<ImageBitmap?>(null, fileName) {
            value = withContext(Dispatchers.IO) {
                val file = themeImageFile(context, fileName)
                if (file.exists()) BitmapFactory.decodeFile(file.path)?.asImageBitmap() else null
            }
        }
        bitmap
    }
}

/**
 * Uses linearGradient's default diagonal from top-left to bottom-right. Artwork and unknown kinds
 * fall through to the plain surface gradient, which drawArtwork then paints over.
 */
fun backdropBrush(kind: String, scheme: ColorScheme): Brush = when (kind) {
    "dusk" -> Brush.linearGradient(
        listOf(Color(0xFFFFD7C2), scheme.primary.copy(alpha = 0.55f), scheme.surface),
    )
    "mist" -> Brush.linearGradient(
        listOf(scheme.tertiary.copy(alpha = 0.45f), scheme.surface, scheme.primary.copy(alpha = 0.28f)),
    )
    "night" -> Brush.linearGradient(
        listOf(scheme.primary.copy(alpha = 0.9f), scheme.surface, scheme.tertiary.copy(alpha = 0.75f)),
    )
    "paper" -> Brush.linearGradient(
        listOf(Color(0xFFFFF6EE), scheme.surface, Color(0xFFF3E6D8)),
    )
    else -> Brush.linearGradient(
        listOf(scheme.surface, scheme.surfaceVariant),
    )
}

/** 背景压暗层的不透明度：插画类背景更重。 */
fun backdropScrimAlpha(kind: String): Float =
    if (isArtwork(kind)) 0.48f else 0.34f

/**
 * Center-crops the image to fill the canvas. For example, a 400x400 image on a 1000x500 area
 * scales by max(2.5, 1.25) = 2.5 to 1000x1000 and is drawn at (0, -250), and clipRect trims the
 * overflow.
 */
fun DrawScope.drawCropped(image: ImageBitmap) {
    val scale = maxOf(size.width / image.width, size.height / image.height)
    val drawWidth = image.width * scale
    val drawHeight = image.height * scale
    clipRect {
        drawImage(
            image = image,
            dstOffset = IntOffset(
                ((size.width - drawWidth) / 2f).roundToInt(),
                ((size.height - drawHeight) / 2f).roundToInt(),
            ),
            dstSize = IntSize(
                drawWidth.roundToInt().coerceAtLeast(1),
                drawHeight.roundToInt().coerceAtLeast(1),
            ),
        )
    }
}

/**
 * All positions are fractions of the canvas so each scene scales with it. Circle radii follow the
 * width only, and later calls paint over earlier ones. A kind with no branch draws nothing.
 */
fun DrawScope.drawArtwork(kind: String) {
    val w = size.width
    val h = size.height
    when (kind) {
        "meadow" -> {
            drawRect(Color(0xFF8EC5E8), size = Size(w, h * 0.46f))
            drawCircle(Color(0xFFFFE08A), radius = w * 0.08f, center = Offset(w * 0.78f, h * 0.16f))
            drawRect(Color(0xFF7CB342), topLeft = Offset(0f, h * 0.42f), size = Size(w, h * 0.28f))
            drawRect(Color(0xFF3E7A45), topLeft = Offset(0f, h * 0.64f), size = Size(w, h * 0.36f))
            drawRect(Color(0xFF7CB342), topLeft = Offset(w * 0.12f, h * 0.56f), size = Size(w * 0.26f, h * 0.14f))
            drawCircle(Color(0xFFFF8FAB), radius = w * 0.035f, center = Offset(w * 0.22f, h * 0.72f))
            drawCircle(Color(0xFFFFF6E8), radius = w * 0.028f, center = Offset(w * 0.40f, h * 0.78f))
            drawCircle(Color(0xFFFFC857), radius = w * 0.030f, center = Offset(w * 0.62f, h * 0.70f))
            drawCircle(Color(0xFFFF8FAB), radius = w * 0.025f, center = Offset(w * 0.80f, h * 0.80f))
        }
        "lantern" -> {
            drawRect(Color(0xFF8E1E2D))
            drawCircle(Color(0xFFF2C14E), radius = w * 0.10f, center = Offset(w * 0.28f, h * 0.32f))
            drawCircle(Color(0xFFFFE7A3), radius = w * 0.055f, center = Offset(w * 0.28f, h * 0.32f))
            drawCircle(Color(0xFFF2C14E), radius = w * 0.12f, center = Offset(w * 0.68f, h * 0.48f))
            drawCircle(Color(0xFFFFE7A3), radius = w * 0.065f, center = Offset(w * 0.68f, h * 0.48f))
            drawCircle(Color(0xFFF2C14E), radius = w * 0.07f, center = Offset(w * 0.42f, h * 0.74f))
            drawCircle(Color(0xFFF2C14E), radius = w * 0.045f, center = Offset(w * 0.72f, h * 0.68f))
            drawLine(
                color = Color(0xFFFFE7A3),
                start = Offset(w * 0.16f, h * 0.12f),
                end = Offset(w * 0.84f, h * 0.18f),
                strokeWidth = h * 0.012f,
                cap = StrokeCap.Round,
            )
            drawCircle(Color(0xFFFFF6E0), radius = w * 0.015f, center = Offset(w * 0.16f, h * 0.24f))
            drawCircle(Color(0xFFFFF6E0), radius = w * 0.012f, center = Offset(w * 0.84f, h * 0.30f))
        }
        "duskglow" -> {
            drawRect(Color(0xFF2A1848), size = Size(w, h * 0.42f))
            drawRect(Color(0xFF6B3FA0), topLeft = Offset(0f, h * 0.42f), size = Size(w, h * 0.30f))
            drawRect(Color(0xFFE7B7D8), topLeft = Offset(0f, h * 0.72f), size = Size(w, h * 0.28f))
            drawCircle(Color(0xFFF4E8FF), radius = w * 0.09f, center = Offset(w * 0.74f, h * 0.24f))
            drawCircle(Color(0xFFFFF6E0), radius = w * 0.012f, center = Offset(w * 0.20f, h * 0.18f))
            drawCircle(Color(0xFFFFF6E0), radius = w * 0.010f, center = Offset(w * 0.36f, h * 0.30f))
            drawCircle(Color(0xFFFFF6E0), radius = w * 0.008f, center = Offset(w * 0.52f, h * 0.14f))
            drawCircle(Color(0xFFFFF6E0), radius = w * 0.014f, center = Offset(w * 0.42f, h * 0.52f))
        }
        "splash" -> {
            drawRect(Color(0xFFF4EFE6))
            drawCircle(Color(0xFFE25B45), radius = w * 0.28f, center = Offset(w * 0.32f, h * 0.42f))
            drawCircle(Color(0xFF2F6F8F), radius = w * 0.22f, center = Offset(w * 0.62f, h * 0.58f))
            drawCircle(Color(0xFFF2C14E), radius = w * 0.16f, center = Offset(w * 0.72f, h * 0.30f))
            drawCircle(Color(0xFF1E3A34), radius = w * 0.08f, center = Offset(w * 0.22f, h * 0.72f))
            drawCircle(Color(0xFFF2C14E), radius = w * 0.10f, center = Offset(w * 0.50f, h * 0.65f))
        }
        "geo" -> {
            drawRect(Color(0xFFF7F1E8))
            drawRect(Color(0xFF243B53), topLeft = Offset(w * 0.08f, h * 0.18f), size = Size(w * 0.42f, h * 0.46f))
            drawRect(Color(0xFFD86B4A), topLeft = Offset(w * 0.38f, h * 0.12f), size = Size(w * 0.18f, h * 0.70f))
            drawCircle(Color(0xFFE6C15A), radius = w * 0.12f, center = Offset(w * 0.72f, h * 0.38f))
            drawRect(Color(0xFF1F6F6A), topLeft = Offset(w * 0.58f, h * 0.58f), size = Size(w * 0.28f, h * 0.22f))
            drawCircle(Color(0xFFD86B4A), radius = w * 0.065f, center = Offset(w * 0.22f, h * 0.65f))
        }
        "ink" -> {
            drawRect(Color(0xFFF3EFE4))
            drawLine(
                color = Color(0xFF1A1A1A),
                start = Offset(w * 0.12f, h * 0.35f),
                end = Offset(w * 0.78f, h * 0.48f),
                strokeWidth = h * 0.08f,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = Color(0xFF3A3A3A).copy(alpha = 0.55f),
                start = Offset(w * 0.20f, h * 0.62f),
                end = Offset(w * 0.70f, h * 0.55f),
                strokeWidth = h * 0.035f,
                cap = StrokeCap.Round,
            )
            // Both sides use the width, so this mark stays square at any aspect ratio.
            drawRect(Color(0xFF8E2F2F), topLeft = Offset(w * 0.78f, h * 0.62f), size = Size(w * 0.06f, w * 0.06f))
            drawCircle(
                Color(0xFF3A3A3A).copy(alpha = 0.35f),
                radius = w * 0.022f,
                center = Offset(w * 0.32f, h * 0.22f),
            )
        }
        "field" -> {
            drawRect(Color(0xFF1B3A4B), size = Size(w, h * 0.34f))
            drawRect(Color(0xFFC45C26), topLeft = Offset(0f, h * 0.34f), size = Size(w, h * 0.28f))
            drawRect(Color(0xFFE6D2B5), topLeft = Offset(0f, h * 0.62f), size = Size(w, h * 0.38f))
            drawCircle(Color(0xFFE6D2B5), radius = w * 0.045f, center = Offset(w * 0.88f, h * 0.22f))
        }
    }
}

/**
 * Sizes every band from the shorter side; a zero-sized canvas is treated as 1 to avoid zero
 * widths. photoPlateAlpha is passed through to drawWindow, which then writes bands with Src at
 * that alpha.
 */
fun DrawScope.drawMount(mount: String, photoPlateAlpha: Float? = null) {
    if (!hasMount(mount)) return
    val short = minOf(size.width, size.height).coerceAtLeast(1f)
    when (mount) {
        "mat" -> drawWindow(
            thickness = short * 0.06f,
            fill = Color(0xFFF4EFE6),
            line = Color(0xFFB7A894),
            lip = short * 0.008f,
            photoPlateAlpha = photoPlateAlpha,
        )
        "frame" -> {
            // The outer band covers the inner band, a gap and a mat: short * 0.088. The inner 0.03
            // band drawn next covers its outer part, so at short = 300 the bands are 26.4 and 9.
            val outer = short * 0.03f + short * 0.008f + short * 0.05f
            drawWindow(
                thickness = outer,
                fill = Color(0xFFF3EBDD),
                line = Color(0xFFD5C6B2),
                lip = short * 0.005f,
                photoPlateAlpha = photoPlateAlpha,
            )
            drawWindow(
                thickness = short * 0.03f,
                fill = Color(0xFF3E2A22),
                line = Color(0xFFC6A15B),
                lip = short * 0.008f,
                photoPlateAlpha = photoPlateAlpha,
            )
        }
        "float" -> {
            drawWindow(
                thickness = short * 0.022f,
                fill = Color(0xFF1C1C1C).copy(alpha = 0.78f),
                line = Color.Transparent,
                lip = 0f,
                photoPlateAlpha = photoPlateAlpha,
            )
        }
    }
}

/** 图片背景上沿装裱内侧描一圈细线。 */
private fun DrawScope.drawPhotoMount(mount: String, scheme: ColorScheme) {
    val color = when (mount) {
        "mat" -> Color(0xFFB7A894).copy(alpha = 0.32f)
        "float" -> scheme.outline.copy(alpha = 0.24f)
        "frame" -> Color(0xFFC6A15B).copy(alpha = 0.36f)
        else -> return
    }
    // Insetting by half the stroke keeps the 1dp line fully inside, 2dp from the edge. Areas too
    // small to fit it are skipped.
    val stroke = 1.dp.toPx()
    val inset = 2.dp.toPx() + stroke / 2f
    if (size.minDimension <= 2 * inset) return
    drawRect(
        color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - 2 * inset, size.height - 2 * inset),
        style = Stroke(stroke),
    )
}

/**
 * Draws four edge bands plus an optional inner line of width lip along the inner edge of the
 * bands. The bands overlap at the corners, so translucent colors drawn with SrcOver are doubled
 * there, while Src simply rewrites those pixels.
 */
private fun DrawScope.drawWindow(thickness: Float, fill: Color, line: Color, lip: Float, photoPlateAlpha: Float?) {
    // 指定不透明度时以 Src 直接覆盖该区域。
    fun band(color: Color, x: Float, y: Float, w: Float, h: Float) {
        drawRect(
            color.copy(alpha = photoPlateAlpha ?: color.alpha),
            topLeft = Offset(x, y),
            size = Size(w, h),
            blendMode = if (photoPlateAlpha == null) BlendMode.SrcOver else BlendMode.Src,
        )
    }
    val width = size.width
    val height = size.height
    band(fill, 0f, 0f, width, thickness)
    band(fill, 0f, height - thickness, width, thickness)
    band(fill, 0f, 0f, thickness, height)
    band(fill, width - thickness, 0f, thickness, height)
    // A lip of zero or less, as used by the float mount, draws no inner line.
    if (lip <= 0f) return
    val inset = thickness
    band(line, inset, inset, width - inset * 2, lip)
    band(line, inset, height - inset - lip, width - inset * 2, lip)
    band(line, inset, inset, lip, height - inset * 2)
    band(line, width - inset - lip, inset, lip, height - inset * 2)
}

/** 表面色与表面变体色之间的柔和底色。 */
fun photoMutedPlateColor(scheme: ColorScheme): Color =
    lerp(scheme.surface, scheme.surfaceVariant, 0.35f)

/** 表面色略混入主色容器色的板底色。 */
fun aiStylePlateColor(scheme: ColorScheme): Color = lerp(scheme.surface, scheme.primaryContainer, 0.16f)

/**
 * The value 50 is a percent of the shorter side, which gives PILL fully round ends; the other
 * styles use fixed dp radii.
 */
fun KeyStyle.keyPlateShape(): RoundedCornerShape = when (this) {
    KeyStyle.PILL -> RoundedCornerShape(50)
    KeyStyle.GLASS -> RoundedCornerShape(14.dp)
    KeyStyle.FLAT -> RoundedCornerShape(8.dp)
    else -> RoundedCornerShape(10.dp)
}

/**
 * With an image, kind and scrimAlpha are ignored and only the thin photo mount line is drawn.
 * Without one, the result is a gradient, then artwork, then a scrim, then the mount bands drawn
 * with SrcOver.
 */
fun Modifier.keyboardBackdrop(
    kind: String,
    scheme: ColorScheme,
    image: ImageBitmap?,
    mount: String,
    keyPlateAlpha: Float,
    /** 覆盖默认压暗层不透明度；为 null 时按背景类型取值。 */
    scrimAlpha: Float? = null,
): Modifier {
    // 先铺满裁切后的底图，再在图层内叠一层按键板底色、装裱描边与内容。
    if (image != null) {
        // The Rect and Paint are created again only when the size changes, not on every draw.
        return drawWithCache {
            val rect = Rect(Offset.Zero, size)
            val paint = Paint()
            onDrawWithContent {
                drawCropped(image)
                val canvas = drawContext.canvas
                // Plate tint and content go into an offscreen layer so that photoKeyPlate's Src
                // writes replace the tint only inside that layer; the layer is then composited
                // over the photo.
                canvas.saveLayer(rect, paint)
                try {
                    drawRect(scheme.surfaceVariant.copy(alpha = keyPlateAlpha))
                    drawPhotoMount(mount, scheme)
                    drawContent()
                } finally {
                    canvas.restore()
                }
            }
        }
    }
    // A plain surface background is used only when nothing else would be drawn. Passing any
    // scrimAlpha, as ThemePreview does, always uses the painted path.
    if (kind == "none" && !hasMount(mount) && scrimAlpha == null) {
        return background(scheme.surface)
    }
    return drawBehind {
        drawRect(backdropBrush(kind, scheme))
        if (isArtwork(kind)) drawArtwork(kind)
        drawRect(scheme.surface.copy(alpha = scrimAlpha ?: backdropScrimAlpha(kind)))
        drawMount(mount)
    }
}

/**
 * Src replaces the pixels under the shape instead of blending onto them, so a translucent plate
 * keeps exactly the fill's alpha over the backdrop layer. The outline is rebuilt only when the
 * size or layout direction changes.
 */
fun Modifier.photoKeyPlate(fill: Color, shape: Shape): Modifier =
    drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        onDrawBehind {
            drawOutline(outline, fill, blendMode = BlendMode.Src)
        }
    }

/**
 * Renders a small keyboard mock with the theme's colors, backdrop and key plates for selection
 * screens.
 */
@Composable
fun ThemePreview(spec: ThemeSpec, dark: Boolean, modifier: Modifier = Modifier) {
    // A non-null preferDark on the theme overrides the dark argument.
    val scheme = keyboardColorScheme(spec.palette, spec.preferDark ?: dark)
    val image = rememberThemeImage(spec.imageFile)
    // 图片与插画背景按主题透明度设置键底不透明度；其余背景为 1.0。
    val keyPlateAlpha = if (hasThemeKeyTransparency(spec.backdrop, image != null)) themeKeyPlateAlpha(spec.keyTransparencyPercent) else 1f
    // While the photo is still loading, image is null, so non-artwork themes briefly use opaque
    // plates and 8dp corners.
    val plate = aiStylePlateColor(scheme).copy(alpha = keyPlateAlpha)
    // 有图片时按键形状随主题的按键风格，否则用默认 8dp 圆角。
    val keyShape = if (image != null) keyStyleFromId(spec.keyStyle).keyPlateShape()
    else RoundedCornerShape(8.dp)
    // The clip comes before the backdrop, so the backdrop and its layer are drawn with rounded
    // corners.
    Box(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .keyboardBackdrop(spec.backdrop, scheme, image, spec.mount, keyPlateAlpha, scrimAlpha = SKIN_PREVIEW_SCRIM),
    ) {
        Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                SkinPill("回复", scheme.primary, scheme.onPrimary)
                SkinPill("润色", scheme.surface.copy(alpha = 0.92f), scheme.onSurface)
            }
            // With a photo, this bar uses the Src plate inside the backdrop layer; otherwise it
            // uses a near-opaque surface background.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (image != null) Modifier.photoKeyPlate(plate, keyShape) else Modifier.background(scheme.surface.copy(alpha = 0.92f), RoundedCornerShape(8.dp)))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("粘贴 TA 的话", modifier = Modifier.weight(1f), color = scheme.onSurface, fontSize = 10.sp, maxLines = 1)
                Text("粘贴", color = scheme.primary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // These two pills share the plate color and shape, so they show the theme's key
                // transparency and key style.
                SkinPill("真诚", plate, scheme.onSurface, shape = keyShape, photo = image != null)
                SkinPill("幽默", plate, scheme.onSurface, shape = keyShape, photo = image != null)
                Spacer(Modifier.weight(1f))
                SkinPill("发送", scheme.primary, scheme.onPrimary)
            }
        }
    }
}

/**
 * photo switches from normal background blending to photoKeyPlate's Src write, which is needed for
 * correct alpha inside keyboardBackdrop's layer.
 */
@Composable
private fun SkinPill(text: String, fill: Color, textColor: Color, shape: Shape = RoundedCornerShape(8.dp), photo: Boolean = false) {
    Text(
        text,
        modifier = Modifier
            .then(if (photo) Modifier.photoKeyPlate(fill, shape) else Modifier.background(fill, shape))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = textColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
