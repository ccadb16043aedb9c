/*
 * Holds a label, which defaults to "I-t", a list of component records, and a static slot for one
 * shared registry.
 */
package com.zalvaro.laboratory.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * 数据容器。保存组件记录列表和标签。
 */
public final class ComponentRegistry {

    public String label;

    public final ArrayList<ComponentRecord> components;

    public static ComponentRegistry instance;

    public ComponentRegistry() {
        this.components = new ArrayList();
        this.label = "I-t";
    }

    /** 任一组件记录含有点时返回 true。 */
    public final boolean hasAnyPoints() {
        // An empty list returns false at once. Otherwise records are scanned in order and the
        // first one with any point ends the scan; for example, [0 points, 3 points] returns true
        // at the second.
        if (!(this.components instanceof Collection) || !this.components.isEmpty()) {
            Iterator<ComponentRecord> iterator = this.components.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().points.isEmpty()) return true;
            }
        }
        return false;
    }
}
