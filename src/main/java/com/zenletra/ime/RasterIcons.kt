/*
 * Renders icons into square bitmaps on demand and keeps them in a size-bounded LRU cache. Lookup,
 * drawing and insertion run under one lock.
 */
package com.zenletra.ime

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal object RasterIcons {
    // Cache sized in bytes of ARGB_8888 pixel data.
    private val cache = object : LruCache<RasterIconKey, ImageBitmap>(2 * 1024 * 1024) {
        // At four bytes per pixel, a 48-pixel icon costs 9216 bytes, so about 227 fit in the 2 MiB
        // budget.
        override fun sizeOf(key: RasterIconKey, value: ImageBitmap): Int = value.width * value.height * 4
    }
    @Synchronized fun bitmap(key: RasterIconKey): ImageBitmap = cache.get(key) ?: run {
        val bitmap = Bitmap.createBitmap(key.pixels, key.pixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(android.graphics.Canvas(bitmap))
        val drawScope = CanvasDrawScope()
        drawScope.draw(
            Density(key.density),
            LayoutDirection.Ltr,
            canvas,
            Size(key.pixels.toFloat(), key.pixels.toFloat()),
        ) { drawIcon(key.icon, Color(key.argb)) }
        // The drawn bitmap is cached before it is returned, so the next call with an equal key
        // reuses it.
        bitmap.asImageBitmap().also { cache.put(key, it) }
    }
}
