package com.zalvaro.laboratory.ui.canvas;

import kotlin.enums.a;
import kotlin.enums.b_2;

enum CircuitDiagramView$DragTarget {
    COMP,
    WIRE,
    CTRLPT;

    private static final a $ENTRIES = b_2.a(values());

    public static a getEntries() {
        return $ENTRIES;
    }
}
