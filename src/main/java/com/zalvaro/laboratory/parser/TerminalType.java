/*
 * Names each terminal kind and pairs it with a lowercase string, such as DC_POS with "dc_pos",
 * which getValue returns.
 */
package com.zalvaro.laboratory.parser;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 端子种类。
 */
public enum TerminalType {
    NODE("node"),
    DC_POS("dc_pos"),
    DC_NEG("dc_neg"),
    AC_POS("ac_pos"),
    AC_NEG("ac_neg"),
    METER_POS("meter_pos"),
    METER_NEG("meter_neg"),
    EARTH("earth");

    private final String value;

    TerminalType(String v) {
        this.value = v;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Built from values(), so its order follows the declaration, with NODE first and EARTH last.
     */
    private static final EnumEntries<TerminalType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries<TerminalType> getEntries() { return $ENTRIES; }
}
