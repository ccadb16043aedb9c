/*
 * Holds a static topology snapshot list that starts as Kotlin's empty, read-only list.
 */
package com.zalvaro.laboratory.schematic;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * 持有一个初始为空的共享列表。
 */
public abstract class DefaultLists {

    public static List<TopoComp> lastTopologySnapshot = CollectionsKt.emptyList();
}
