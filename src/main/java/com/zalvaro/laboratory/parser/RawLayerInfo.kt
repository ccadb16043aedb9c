/*
 * Carries a layer's optional name and image strings, both null by default.
 */
package com.zalvaro.laboratory.parser

data class RawLayerInfo(
    val name: String? = null,
    val image: String? = null,
)
