/*
 * Immutable segment from (x1, y1) to (x2, y2) in double-precision coordinates.
 */
package com.zalvaro.laboratory.parser

data class DragLine(val x1: Double, val y1: Double, val x2: Double, val y2: Double)
