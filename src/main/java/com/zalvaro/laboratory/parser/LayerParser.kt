/*
 * Turns each raw layer's name into a FunctionalLayer that says what the layer does. parseAllLayers
 * picks a name for each RawLayerInfo, falling back to the image file name without its extension,
 * and passes it with the layer's position to parseLayerName. parseLayerName tries fixed keywords
 * and then anchored regular expressions in turn, returning at the first match. Captured numbers
 * are copied both into FunctionalLayerParams and into the matching FunctionalLayer fields. Names
 * that match nothing, and layers with no usable name, become UNKNOWN, so the result has one entry
 * per input layer in input order.
 */
package com.zalvaro.laboratory.parser

// ── parse all layers ──────────────────────────────────────────────────────

fun parseAllLayers(layers: List<RawLayerInfo>): List<FunctionalLayer> {
    val result = mutableListOf<FunctionalLayer>()
    // The loop index is the layer's position in the input list and becomes layerIndex.
    for (i in layers.indices) {
        val raw = layers[i]
        // The extension is only stripped from the image fallback, so "knob.png" gives "knob". An
        // empty but non-null name is kept as it is and does not fall back to the image.
        val name = raw.name ?: raw.image?.replace(Regex("\\.\\w+$"), "") ?: ""
        // A layer whose name and image are both null ends up here and still takes its slot as
        // UNKNOWN.
        if (name.isEmpty()) {
            result.add(FunctionalLayer(layerIndex = i, originalName = "", funcType = LayerFuncType.UNKNOWN))
            continue
        }
        result.add(parseLayerName(i, name))
    }
    return result
}

fun parseLayerName(index: Int, name: String): FunctionalLayer {
    // These are exact, case-sensitive matches, so "Bad" or "good " fall through to the patterns
    // below.
    when (name) {
        "bad" -> return FunctionalLayer(layerIndex = index, originalName = name, funcType = LayerFuncType.BAD)
        "good" -> return FunctionalLayer(layerIndex = index, originalName = name, funcType = LayerFuncType.GOOD)
        "light" -> return FunctionalLayer(layerIndex = index, originalName = name, funcType = LayerFuncType.LIGHT)
    }

    // dh-child(N)
    val childMatch = Regex("^dh-child\\((\\d+)\\)$").find(name)
    if (childMatch != null) {
        // The pattern only admits digits, but a digit run too long for Int makes toInt throw
        // NumberFormatException; this holds for every toInt below.
        val num = childMatch.groupValues[1].toInt()
        return FunctionalLayer(
            layerIndex = index, originalName = name, funcType = LayerFuncType.CHILD_TERMINAL,
            params = FunctionalLayerParams(childNumber = num),
            terminalId = num.toString(),
            terminalType = TerminalType.NODE,
            childNumber = num,
            connectable = false,
        )
    }

    // dh-xz(N)
    val toggleMatch = Regex("^dh-xz\\((\\d+)\\)$").find(name)
    if (toggleMatch != null) {
        val group = toggleMatch.groupValues[1].toInt()
        // Only group 0 starts visible, so "dh-xz(0)" is shown at first and "dh-xz(2)" is hidden.
        return FunctionalLayer(
            layerIndex = index, originalName = name, funcType = LayerFuncType.TOGGLE_DISPLAY,
            params = FunctionalLayerParams(toggleGroup = group),
            toggleGroup = group,
            isDefaultVisible = group == 0,
        )
    }

    // dh-zdx(N,M)
    val rotateMatch = Regex("^dh-zdx\\((\\d+),(\\d+)\\)$").find(name)
    // No spaces are allowed around the comma, so "dh-zdx(30,45)" gives ccw 30 and cw 45, while
    // "dh-zdx(30, 45)" is UNKNOWN.
    if (rotateMatch != null) {
        val ccw = rotateMatch.groupValues[1].toInt()
        val cw = rotateMatch.groupValues[2].toInt()
        return FunctionalLayer(
            layerIndex = index, originalName = name, funcType = LayerFuncType.AUTO_ROTATE,
            params = FunctionalLayerParams(ccwMaxAngle = ccw, cwMaxAngle = cw),
            ccwMaxAngle = ccw,
            cwMaxAngle = cw,
            currentAutoAngle = 0.0,
        )
    }

    // dh-round(N)
    val roundMatch = Regex("^dh-round\\((\\d+)\\)$").find(name)
    if (roundMatch != null) {
        val step = roundMatch.groupValues[1].toInt()
        // The step comes from the name, but the accumulated limit is always 210; for example,
        // "dh-round(15)" gives step 15 and limit 210.
        return FunctionalLayer(
            layerIndex = index, originalName = name, funcType = LayerFuncType.ROTARY_KNOB,
            params = FunctionalLayerParams(stepAngle = step, maxAccumAngle = 210),
            stepAngle = step,
            maxAccumAngle = 210,
            currentAngle = 0.0,
        )
    }

    // dh-td / freq / phase ((x1,y1),(x2,y2))
    val dragMatch = Regex("^(dh-td|freq|phase)\\(\\((\\d+),(\\d+)\\),\\((\\d+),(\\d+)\\)\\)$").find(name)
    // All three prefixes become DRAG_HORIZONTAL, and only the captured prefix text, kept as
    // dragType, tells them apart.
    if (dragMatch != null) {
        val dragType = dragMatch.groupValues[1]
        // Coordinates are parsed as Double for DragLine and narrowed to Int for params; because
        // only digits match, both hold the same whole number.
        val x1 = dragMatch.groupValues[2].toDouble()
        val y1 = dragMatch.groupValues[3].toDouble()
        val x2 = dragMatch.groupValues[4].toDouble()
        val y2 = dragMatch.groupValues[5].toDouble()
        return FunctionalLayer(
            layerIndex = index, originalName = name, funcType = LayerFuncType.DRAG_HORIZONTAL,
            params = FunctionalLayerParams(
                dragType = dragType,
                x1 = x1.toInt(), y1 = y1.toInt(),
                x2 = x2.toInt(), y2 = y2.toInt(),
            ),
            dragType = dragType,
            dragLine = DragLine(x1, y1, x2, y2),
        )
    }

    // nummax=N
    val numMaxMatch = Regex("^nummax=(\\d+(\\.\\d+)?)$").find(name)
    // Group 1 is the whole number and group 2 is just the optional fraction, so "nummax=12.5"
    // gives 12.5, and "nummax=.5" does not match.
    if (numMaxMatch != null) {
        val value = numMaxMatch.groupValues[1].toDouble()
        return FunctionalLayer(
            layerIndex = index, originalName = name, funcType = LayerFuncType.NUM_MAX,
            params = FunctionalLayerParams(value = value),
        )
    }

    // numd=N
    val numDMatch = Regex("^numd=(\\d+(\\.\\d+)?)$").find(name)
    // Same number form as nummax, but the value is also copied into numdResistance.
    if (numDMatch != null) {
        val value = numDMatch.groupValues[1].toDouble()
        return FunctionalLayer(
            layerIndex = index, originalName = name, funcType = LayerFuncType.NUM_D,
            params = FunctionalLayerParams(value = value),
            numdResistance = value,
        )
    }

    // Terminal layers: xn(...), DC(...), AC(...)
    val terminalMatch = Regex("^(xn|DC|AC)\\((.*)\\)$").find(name)
    // The prefixes are case-sensitive, so "dc(+)" does not match.
    if (terminalMatch != null) {
        val prefix = terminalMatch.groupValues[1]
        // The group is greedy and may be empty, so "xn()" still matches. The whole inner text
        // becomes terminalId, for example "+3A" rather than 3.
        val inner = terminalMatch.groupValues[2]
        // These are the fallbacks: any inner text not recognized below, such as "xn(5)" or
        // "AC(x)", gives a NODE terminal with no meter range.
        var tType = TerminalType.NODE
        var fixedV: Double? = null
        val num: String = inner

        // The prefix decides which inner tokens are recognized; inner text that no branch matches
        // keeps the defaults.
        when (prefix) {
            "xn" -> when (inner) {
                "left" -> { tType = TerminalType.NODE }
                "right" -> { tType = TerminalType.NODE }
                "earth" -> { tType = TerminalType.EARTH }
                "-" -> { tType = TerminalType.METER_NEG }
                else -> {
                    // The amp form is tried before the volt form, and the two suffixes cannot both
                    // match.
                    val ampMatch = Regex("^\\+(\\d+(?:\\.\\d+)?)A$").find(inner)
                    if (ampMatch != null) {
                        tType = TerminalType.METER_POS
                        // An amp rating is stored in meterRange just as a volt rating is. For
                        // example, "xn(+3A)" gives METER_POS with 3.0.
                        fixedV = ampMatch.groupValues[1].toDouble()
                    } else {
                        // "xn(+12V)" gives METER_POS with meterRange 12.0.
                        val voltMatch = Regex("^\\+(\\d+(?:\\.\\d+)?)V$").find(inner)
                        if (voltMatch != null) { tType = TerminalType.METER_POS; fixedV = voltMatch.groupValues[1].toDouble() }
                    }
                }
            }
            "AC" -> when (inner) {
                "+" -> tType = TerminalType.AC_POS
                "-" -> tType = TerminalType.AC_NEG
            }
            "DC" -> when (inner) {
                "+" -> tType = TerminalType.DC_POS
                "-" -> tType = TerminalType.DC_NEG
                else -> {
                    // Only the form "+N" or "+N.N" followed by "V" gets here, for example
                    // "DC(+5V)".
                    val vMatch = Regex("^\\+\\d+(\\.\\d+)?V$").find(inner)
                    if (vMatch != null) {
                        // A fixed DC source carries its voltage in the params only
                        val vStr = inner.substring(1, inner.length - 1)
                        return FunctionalLayer(
                            layerIndex = index, originalName = name, funcType = LayerFuncType.TERMINAL,
                            params = FunctionalLayerParams(fixedVoltage = vStr.toDouble()),
                            terminalId = inner,
                            terminalType = TerminalType.DC_POS,
                            meterRange = null,
                        )
                    }
                }
            }
        }
        // terminalId is the raw inner text, so "xn(left)" and "xn(right)" stay distinct even
        // though both are NODE.
        return FunctionalLayer(
            layerIndex = index, originalName = name, funcType = LayerFuncType.TERMINAL,
            terminalId = num,
            terminalType = tType,
            meterRange = fixedV,
        )
    }

    // bdh(N)
    val bdhMatch = Regex("^bdh\\((\\d+)\\)$").find(name)
    if (bdhMatch != null) {
        // Leading zeros are dropped, so "bdh(07)" gets terminalId "7".
        val num = bdhMatch.groupValues[1].toInt()
        // Apart from the normalized id, this gives the same NODE terminal as "xn(N)" does.
        return FunctionalLayer(
            layerIndex = index, originalName = name, funcType = LayerFuncType.TERMINAL,
            terminalId = num.toString(),
            terminalType = TerminalType.NODE,
        )
    }

    // Anything left, such as "dh-xz( 1)" with a space, becomes UNKNOWN but keeps its originalName.
    return FunctionalLayer(layerIndex = index, originalName = name, funcType = LayerFuncType.UNKNOWN)
}
