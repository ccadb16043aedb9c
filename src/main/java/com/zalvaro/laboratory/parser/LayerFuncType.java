/*
 * Lists the function kinds a layer can have, with UNKNOWN last, and exposes them as an EnumEntries
 * list in declaration order.
 */
package com.zalvaro.laboratory.parser;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LayerFuncType {
    TERMINAL,
    ROTARY_KNOB,
    DRAG_HORIZONTAL,
    TOGGLE_DISPLAY,
    AUTO_ROTATE,
    CHILD_TERMINAL,
    NUM_MAX,
    NUM_D,
    BAD,
    GOOD,
    LIGHT,
    UNKNOWN
    ;

    public static EnumEntries<LayerFuncType> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries<LayerFuncType> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
