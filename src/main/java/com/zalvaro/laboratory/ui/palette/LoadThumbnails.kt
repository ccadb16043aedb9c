package com.zalvaro.laboratory.ui.palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

suspend fun ComponentPaletteAdapter.loadThumbnails(scope: CoroutineScope) {
    // Load every thumbnail in parallel on the IO dispatcher
    val jobs = items.map { item -> scope.async(Dispatchers.IO) { loadThumbnail(item) } }
    jobs.awaitAll()
    // Cleared only after every job finishes; if one throws, awaitAll rethrows and loading stays
    // set.
    loading = false
    notifyDataSetChanged()
}

/** Starts the thumbnail load in the adapter's scope (the adapter is Java and cannot start a suspend body). */
fun ComponentPaletteAdapter.startThumbnailLoad() = scope.launch { loadThumbnails(this) }
