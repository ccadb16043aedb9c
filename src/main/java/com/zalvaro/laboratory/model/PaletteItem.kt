/*
 * Wraps a single palette name, empty by default, compared by value.
 */
package com.zalvaro.laboratory.model

data class PaletteItem(
    val name: String = ""
)
