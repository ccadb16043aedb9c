/*
 * Holds a two-dimensional drag offset whose components both default to zero.
 */
package com.zalvaro.laboratory.model

data class DragOffset(val dx: Double = 0.0, val dy: Double = 0.0)
