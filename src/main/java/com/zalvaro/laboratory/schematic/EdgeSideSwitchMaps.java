/*
 * Builds two static int arrays, indexed by enum ordinal, that map EdgeSide and SymbolType
 * constants to small case numbers once, when the class is initialised. A switch reads the entry
 * for a constant's ordinal and branches on that number rather than on the constant.
 */
package com.zalvaro.laboratory.schematic;

// Ordinal-to-case lookup tables for switches over EdgeSide and SymbolType.
public abstract class EdgeSideSwitchMaps {
    /**
     * Sized by EdgeSide.values().length, so every ordinal has a slot, and any constant not listed
     * below stays 0.
     */
    public static final int[] $SwitchMap$com$zalvaro$laboratory$schematic$EdgeSide;
    public static final int[] $SwitchMap$com$zalvaro$laboratory$schematic$SymbolType;

    static {
        int[] iArr = new int[EdgeSide.values().length];
        // Each store sits in its own try, so a constant missing at run time raises
        // NoSuchFieldError for that entry only. Its slot stays 0 while the other entries still
        // fill in.
        try {
            iArr[EdgeSide.LEFT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[EdgeSide.RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[EdgeSide.TOP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[EdgeSide.BOTTOM.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$zalvaro$laboratory$schematic$EdgeSide = iArr;
        int[] iArr2 = new int[SymbolType.values().length];
        try {
            iArr2[SymbolType.SLIDING_RHEOSTAT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr2[SymbolType.BELL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr2[SymbolType.DOUBLE_THROW_SWITCH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr2[SymbolType.RELAY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            iArr2[SymbolType.RELAY_MIRROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$zalvaro$laboratory$schematic$SymbolType = iArr2;
    }
}
