/*
 * Names the four sides of a box on which an anchor can sit, exposed in declaration order.
 */
package com.zalvaro.laboratory.schematic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EdgeSide {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    public static EnumEntries<EdgeSide> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries<EdgeSide> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
