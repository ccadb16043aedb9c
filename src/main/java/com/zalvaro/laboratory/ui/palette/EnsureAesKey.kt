package com.zalvaro.laboratory.ui.palette

import com.zalvaro.laboratory.manager.ResourceLoader
import kotlinx.coroutines.launch

/** Ensure the key is loaded into the shared ResourceLoader singleton. */
internal suspend fun ComponentPaletteAdapter.ensureAesKey() {
    try {
        if (ResourceLoader.isAesKeyReady) return

        val ctx = ResourceLoader.appContext ?: return
        ResourceLoader.init(ctx)

        // init may have made the key ready itself, so recheck before loading it a second time.
        if (ResourceLoader.isAesKeyReady) return

        loader.loadAesKey(ctx)
    } catch (e: Exception) {
        // Best-effort: failures are ignored
    }
}

/** Starts ensureAesKey in the adapter's scope, for the Java click handler. */
fun ComponentPaletteAdapter.startEnsureAesKey() = scope.launch { ensureAesKey() }
