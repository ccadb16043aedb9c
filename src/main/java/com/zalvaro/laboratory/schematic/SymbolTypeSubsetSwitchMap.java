/*
 * Builds an ordinal-indexed table once, at class initialisation, giving six SymbolType constants
 * the case numbers 1 to 6; every other constant reads 0.
 */
package com.zalvaro.laboratory.schematic;

// Ordinal-to-case lookup table for switches over a subset of SymbolType.
public abstract class SymbolTypeSubsetSwitchMap {
    public static final int[] $SwitchMap$com$zalvaro$laboratory$schematic$SymbolType;

    static {
        int[] iArr = new int[SymbolType.values().length];
        // Each store is wrapped separately, so a constant absent from the loaded SymbolType leaves
        // only its own slot at 0 instead of failing the whole table.
        try {
            iArr[SymbolType.BATTERY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.SLIDING_RHEOSTAT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.DOUBLE_THROW_SWITCH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.RELAY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.RELAY_MIRROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[SymbolType.BELL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$zalvaro$laboratory$schematic$SymbolType = iArr;
    }
}
