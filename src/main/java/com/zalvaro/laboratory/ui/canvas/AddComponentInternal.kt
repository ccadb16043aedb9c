/*
 * Adds a named component to the canvas as a suspend extension on CircuitCanvasView. On the IO
 * dispatcher it first checks that a key is ready. For paths that ComponentPathFilter allows, that
 * is the ResourceLoader AES key; for other paths it is the PcUnlockManager cached key. It then
 * builds the component from its layers, also off the main thread. Success plays a sound and fires
 * the added and wires-changed callbacks. A missing key, a component with no bitmap, or any thrown
 * exception fires onComponentAddFailed instead.
 */
package com.zalvaro.laboratory.ui.canvas

import android.util.Log
import com.zalvaro.laboratory.manager.ResourceLoader
import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.CreateOptions
import com.zalvaro.laboratory.security.ComponentPathFilter
import com.zalvaro.laboratory.service.PcUnlockManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CircuitCanvasView.addComponentInternal(
    name: String,
    isFreeCategory: Boolean,
    markTemp: Boolean,
    layersPath: String,
    imagePrefix: String,
    x: Double,
    y: Double,
    maxW: Double,
    maxH: Double,
    opts: CreateOptions,
    placeAtTopLeft: Boolean
) {
    try {
        val keyReady = withContext(Dispatchers.IO) {
            if (ComponentPathFilter.isAllowedPath(layersPath)) {
                if (ResourceLoader.aesKeyReady) {
                    true
                } else {
                    val ctx = ResourceLoader.appContext
                    if (ctx != null) {
                        ResourceLoader.init(ctx)
                        // Runs init before checking again, then falls back to loadAesKey, whose
                        // Boolean result becomes the readiness flag.
                        if (ResourceLoader.aesKeyReady) true else ResourceLoader.loadAesKey(ctx)
                    } else false
                }
            } else {
                // A cached key counts only until its expiry time (0 means no expiry)
                synchronized(PcUnlockManager.keyLock) {
                    var key = PcUnlockManager.cachedKey
                    if (key != null && PcUnlockManager.keyExpiry > 0 && System.currentTimeMillis() >= PcUnlockManager.keyExpiry) {
                        PcUnlockManager.cachedKey = null
                        PcUnlockManager.keyExpiry = 0L
                        key = null
                    }
                    key != null
                }
            }
        }
        if (!keyReady) {
            // The second argument is true only for non-free categories; the later failure paths
            // always pass false.
            onComponentAddFailed?.invoke(name, !isFreeCategory)
            return
        }
        val comp = withContext(Dispatchers.IO) {
            val component = ComponentModel.createFromLayers(imagePrefix, name, x, y, maxW, maxH, opts)
            if (component.isNoScale) {
                component.adjustToCanvas(canvasWidth.toDouble(), canvasHeight.toDouble())
            }
            if (placeAtTopLeft) {
                // Example: density 2 gives a 16 px margin, and a 100x60 component at displayScale
                // 1 is centred at (66, 46), putting its top-left corner at the margin.
                val margin = density * 8.0
                component.posX = margin + component.canvasWidth.toDouble() * component.displayScale / 2.0
                component.posY = margin + component.canvasHeight.toDouble() * component.displayScale / 2.0
            }
            component
        }
        // A component whose bitmaps are all null counts as failed even though creation did not
        // throw.
        if (!comp.bitmaps.any { it != null }) {
            onComponentAddFailed?.invoke(name, false)
            return
        }
        if (markTemp) {
            lastSelectedComponentId = comp.id
        }
        playComponentSound(comp)
        onComponentAdded?.invoke(comp)
        onWiresChanged?.invoke(wires)
    } catch (e: Exception) {
        Log.e("CircuitCanvas", "addComponentInternal failed for $name", e)
        onComponentAddFailed?.invoke(name, false)
    }
}
