/*
 * Enumerates schematic symbol kinds, from BATTERY to BELL with UNKNOWN last, and exposes them
 * through getEntries in declaration order.
 */
package com.zalvaro.laboratory.schematic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SymbolType {
    BATTERY,
    SINGLE_THROW_SWITCH,
    DOUBLE_THROW_SWITCH,
    SWITCH,
    RESISTOR,
    SLIDING_RHEOSTAT,
    RELAY,
    RELAY_MIRROR,
    AMMETER,
    VOLTMETER,
    GALVANOMETER,
    MULTIMETER,
    LAMP,
    BELL,
    UNKNOWN;

    public static EnumEntries<SymbolType> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries<SymbolType> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
