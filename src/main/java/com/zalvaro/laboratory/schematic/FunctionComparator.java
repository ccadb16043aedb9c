package com.zalvaro.laboratory.schematic;

import java.util.Comparator;

import functions.BinaryFunction;

public final class FunctionComparator implements Comparator {
    public final BinaryFunction function;
    
    public FunctionComparator(BinaryFunction function) {
        this.function = function;
    }
    
    /**
     * The function must return a Number. intValue truncates, so 0.7 compares as equal.
     */
    public int compare(Object obj, Object obj2) {
        return ((Number) this.function.invoke(obj, obj2)).intValue();
    }
}
