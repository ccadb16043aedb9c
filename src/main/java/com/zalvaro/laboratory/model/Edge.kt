/*
 * Holds two coordinate pairs as doubles, all zero by default, compared by value.
 */
package com.zalvaro.laboratory.model

data class Edge(
    val x1: Double = 0.0,
    val y1: Double = 0.0,
    val x2: Double = 0.0,
    val y2: Double = 0.0
)
