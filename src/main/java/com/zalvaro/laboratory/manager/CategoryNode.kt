package com.zalvaro.laboratory.manager

/**
 * Tree node; a leaf has no children and may have no image.
 */
data class CategoryNode(
    val name: String,
    val children: kotlin.collections.List<CategoryNode> = ArrayList(),
    val image: kotlin.String? = null
)
