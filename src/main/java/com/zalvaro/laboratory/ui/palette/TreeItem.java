/*
 * Immutable value for one row of the category tree, holding a non-null name plus flags for
 * category, selection and expansion. equals, hashCode and toString all use all four fields, so the
 * same name with a different selection or expansion state is a different value.
 */
package com.zalvaro.laboratory.ui.palette;

import kotlin.jvm.internal.Intrinsics;

/**
 * 树形列表项数据模型
 *
 * @param name       项名称
 * @param isCategory 是否为分类项
 * @param isSelected 是否被选中
 * @param isExpanded 是否展开
 */
public final class TreeItem {
    public final String name;
    public final boolean isCategory;
    public final boolean isSelected;
    public final boolean isExpanded;

    public TreeItem(String name, boolean isCategory, boolean isSelected, boolean isExpanded) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.isCategory = isCategory;
        this.isSelected = isSelected;
        this.isExpanded = isExpanded;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TreeItem)) return false;
        TreeItem otherItem = (TreeItem) other;
        boolean result;
        result = Intrinsics.areEqual(name, otherItem.name) && isCategory == otherItem.isCategory;
        boolean result2 = result && isSelected == otherItem.isSelected;
        return result2 && isExpanded == otherItem.isExpanded;
    }

    @Override
    public final int hashCode() {
        // Computes ((name*31 + isCategory)*31 + isSelected)*31 + isExpanded, in the same field
        // order as equals, where Boolean.hashCode gives 1231 for true and 1237 for false.
        return Boolean.hashCode(isExpanded) + ((Boolean.hashCode(isSelected) + ((Boolean.hashCode(isCategory) + (name.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "TreeItem(name=" + name + ", isCategory=" + isCategory + ", isSelected=" + isSelected + ", isExpanded=" + isExpanded + ")";
    }
}
