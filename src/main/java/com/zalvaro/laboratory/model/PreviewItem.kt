/*
 * Holds an item's name, image prefix, and an optional bitmap and category, all defaulted.
 */
package com.zalvaro.laboratory.model

import android.graphics.Bitmap

data class PreviewItem(
    val name: String = "",
    val imagePrefix: String = "",
    val bitmap: Bitmap? = null,
    val category: String? = null,
)
