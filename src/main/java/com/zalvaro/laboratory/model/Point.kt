package com.zalvaro.laboratory.model

/** A point on the canvas, in screen pixels. */
data class Point(val x: Double = 0.0, val y: Double = 0.0)
