/*
 * Data-class equality lets icon, color, pixel size and density key the raster cache.
 */
package com.zenletra.ime

internal data class RasterIconKey(val icon: ImeIcon, val argb: Int, val pixels: Int, val density: Float)
