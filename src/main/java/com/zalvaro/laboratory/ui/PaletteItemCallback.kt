/*
 * Each palette tap is checked against the activity's restriction flag and the path filter. The tap
 * then either reports a failure through the canvas hook or adds the component.
 */
package com.zalvaro.laboratory.ui

import android.graphics.Bitmap
import com.zalvaro.laboratory.security.ComponentPathFilter

/**
 * The palette's item callback: puts the tapped component on the bench through the canvas. While the
 * entitlement check says restricted, only the free sub-categories can be used; anything else gets the
 * unlock notice without being loaded.
 */
fun paletteItemCallback(activity: MainActivity): (String, String, String, Bitmap?) -> Unit = { prefix, name, imagePrefix, _ ->
    if (activity.isRestricted && !ComponentPathFilter.isAllowedPath("$prefix/$name/layers.enc")) {
        // If no failure hook is set, a refused tap has no visible effect.
        activity.canvasView.onComponentAddFailed?.invoke(name, true)
    } else {
        // The component is always placed at 0,0, and the bitmap argument is not used.
        activity.canvasView.addComponent(imagePrefix, name, 0.0, 0.0, false, false)
    }
}
