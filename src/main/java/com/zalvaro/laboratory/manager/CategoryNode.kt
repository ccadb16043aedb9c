/*
 * Tree node for a named category, with its subcategories and an optional image.
 */
package com.zalvaro.laboratory.manager

data class CategoryNode(
    val name: String,
    val children: List<CategoryNode> = ArrayList(),
    val image: String? = null
)
