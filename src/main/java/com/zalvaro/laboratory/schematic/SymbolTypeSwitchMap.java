/*
 * Builds an ordinal-indexed table once, at class initialisation, giving fourteen SymbolType
 * constants the case numbers 1 to 14 in the listed order. A switch looks up the table at the
 * constant's ordinal and branches on that number.
 */
package com.zalvaro.laboratory.schematic;

// Ordinal-to-case lookup table for switches over SymbolType.
public abstract class SymbolTypeSwitchMap {
    /**
     * Its length equals SymbolType.values().length, so any constant not listed here maps to 0,
     * which matches no numbered case and falls to a switch's default.
     */
    public static final int[] $SwitchMap$com$zalvaro$laboratory$schematic$SymbolType;

    static {
        int[] iArr = new int[SymbolType.values().length];
        // A NoSuchFieldError from one missing constant is swallowed for that entry alone, so the
        // remaining entries still get their numbers and the missing one keeps 0.
        try {
            iArr[SymbolType.RESISTOR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.SLIDING_RHEOSTAT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.BATTERY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.SINGLE_THROW_SWITCH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.SWITCH.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.DOUBLE_THROW_SWITCH.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.AMMETER.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.VOLTMETER.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.GALVANOMETER.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.MULTIMETER.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.LAMP.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.BELL.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.RELAY.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.RELAY_MIRROR.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$zalvaro$laboratory$schematic$SymbolType = iArr;
    }
}
