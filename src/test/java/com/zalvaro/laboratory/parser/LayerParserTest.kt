/*
 * Pairs layer names with their expected parse results, compares them through fields, and then
 * checks parseAllLayers over a short list. fields keeps only non-null properties. Each expected
 * list therefore names just the fields a layer type sets, in the fixed order from funcType to
 * fixedVoltage.
 */
package com.zalvaro.laboratory.parser

import org.junit.Assert.assertEquals
import org.junit.Test

/** The layer-name grammar: each name gives its function type and the fields the model reads. */
class LayerParserTest {
    /**
     * Because nulls are dropped, a value's position depends on what came before it. For DC(+3V),
     * the 3.0 is fixedVoltage, not meterRange.
     */
    private fun fields(l: FunctionalLayer) = listOf(
        l.funcType, l.terminalType, l.terminalId, l.meterRange, l.toggleGroup, l.childNumber,
        l.stepAngle, l.ccwMaxAngle, l.cwMaxAngle, l.dragType, l.dragLine, l.numdResistance,
        l.params.value, l.params.fixedVoltage
    ).filterNotNull()

    @Test
    fun layerNamesSetTypeAndFields() {
        val t = LayerFuncType.TERMINAL
        // Names must match exactly: an upper-case XN or a trailing space gives UNKNOWN. Leading
        // zeros are dropped, so 007 yields the id "7" and child number 7. numd=10 sets two fields
        // to 10.0.
        val cases = mapOf(
            "good" to listOf(LayerFuncType.GOOD),
            "dh-child(007)" to listOf(LayerFuncType.CHILD_TERMINAL, TerminalType.NODE, "7", 7),
            "dh-xz(1)" to listOf(LayerFuncType.TOGGLE_DISPLAY, 1),
            "dh-zdx(30,60)" to listOf(LayerFuncType.AUTO_ROTATE, 30, 60),
            "dh-round(15)" to listOf(LayerFuncType.ROTARY_KNOB, 15),
            "freq((10,20),(110,20))" to listOf(LayerFuncType.DRAG_HORIZONTAL, "freq", DragLine(10.0, 20.0, 110.0, 20.0)),
            "nummax=2.5" to listOf(LayerFuncType.NUM_MAX, 2.5),
            "numd=10" to listOf(LayerFuncType.NUM_D, 10.0, 10.0),
            "xn(left)" to listOf(t, TerminalType.NODE, "left"),
            "xn(earth)" to listOf(t, TerminalType.EARTH, "earth"),
            "xn(-)" to listOf(t, TerminalType.METER_NEG, "-"),
            "xn(+3A)" to listOf(t, TerminalType.METER_POS, "+3A", 3.0),
            "xn(+15V)" to listOf(t, TerminalType.METER_POS, "+15V", 15.0),
            "xn(+3W)" to listOf(t, TerminalType.NODE, "+3W"),
            "DC(+3V)" to listOf(t, TerminalType.DC_POS, "+3V", 3.0),
            "DC(-)" to listOf(t, TerminalType.DC_NEG, "-"),
            "AC(+)" to listOf(t, TerminalType.AC_POS, "+"),
            "bdh(07)" to listOf(t, TerminalType.NODE, "7"),
            "XN(left)" to listOf(LayerFuncType.UNKNOWN),
            "dh-xz(1) " to listOf(LayerFuncType.UNKNOWN),
        )
        // The name is used as the assertion message, so a failure says which case broke.
        for ((name, expected) in cases) assertEquals(name, expected, fields(parseLayerName(0, name)))
        // With maxAccumAngle fixed at 210 and the DC volts kept out of meterRange
        assertEquals(210, parseLayerName(0, "dh-round(15)").maxAccumAngle)

        // Without a name the image name minus its extension is parsed; an empty name keeps its slot
        val all = parseAllLayers(listOf(RawLayerInfo(null, "dh-xz(2).png"), RawLayerInfo(null, null), RawLayerInfo("bad", "x.png")))
        // A given name takes precedence over the image name: bad parses as BAD, not from x.png.
        assertEquals(listOf(LayerFuncType.TOGGLE_DISPLAY, LayerFuncType.UNKNOWN, LayerFuncType.BAD), all.map { it.funcType })
        // layerIndex is the position in the input list, kept even for the entry with no name.
        assertEquals(listOf(0, 1, 2), all.map { it.layerIndex })
        // The parsed name is the image name with .png removed.
        assertEquals("dh-xz(2)", all[0].originalName)
    }
}
