/*
 * Adapts a two-argument Kotlin function into a java.util.Comparator so it can be used for sorting.
 */
package com.zalvaro.laboratory.schematic;

import java.util.Comparator;

import kotlin.jvm.functions.Function2;

public final class FunctionComparator implements Comparator {
    public final Function2 function;
    
    public FunctionComparator(Function2 function) {
        this.function = function;
    }
    
    public int compare(Object first, Object second) {
        // The function must return a Number, and intValue truncates it, so a result of 0.7
        // compares as 0, meaning equal.
        return ((Number) this.function.invoke(first, second)).intValue();
    }
}
