/*
 * Cross product of (q−p) and (r−p); its sign gives r's side of line pq, and zero means collinear.
 */
package com.zalvaro.laboratory.ui.canvas

import com.zalvaro.laboratory.model.Point

internal val segmentsIntersectCross: (Point, Point, Point) -> Double = { p, q, r ->
    (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x)
}
