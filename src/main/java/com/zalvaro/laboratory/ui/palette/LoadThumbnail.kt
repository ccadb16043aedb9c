package com.zalvaro.laboratory.ui.palette

import android.graphics.Bitmap
import com.zalvaro.laboratory.model.PaletteItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load a single thumbnail, then notify the UI from the main thread. */
internal suspend fun ComponentPaletteAdapter.loadThumbnail(item: PaletteItem) {
    val filePath = "$prefix/${item.name}.png"
    var bmp: Bitmap? = null
    // A failed load leaves null, which is still cached under the item name.
    try { bmp = loader.loadBitmap(filePath, false) } catch (e: Exception) {}
    // Jobs run concurrently on IO threads, so cache writes share this lock.
    synchronized(thumbnailCache) { thumbnailCache[item.name] = bmp }
    // Adapter refreshes must run on the main thread.
    withContext(Dispatchers.Main) { notifyDataSetChanged() }
}
