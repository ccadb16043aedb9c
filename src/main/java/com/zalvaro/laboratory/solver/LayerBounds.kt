/*
 * Wraps SolverFunctions.layerRect as a function value of type (ComponentModel, FunctionalLayer) ->
 * Rect?, so solver code can hold it as a lambda.
 */
package com.zalvaro.laboratory.solver

import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.Rect
import com.zalvaro.laboratory.parser.FunctionalLayer

/** 功能层的边界矩形 */
internal object LayerBounds : (ComponentModel, FunctionalLayer) -> Rect?{
    override fun invoke(c: ComponentModel, fl: FunctionalLayer): Rect? = SolverFunctions.layerRect(c, fl)

}
