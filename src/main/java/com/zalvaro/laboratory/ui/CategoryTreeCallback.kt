/*
 * Both branches change the activity's category selection, and the palette is then refreshed for
 * either kind of row.
 */
package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.ui.palette.TreeItem

/**
 * The category tree's row callback: a top category row selects it and expands it (a second tap folds
 * it); a sub-category row selects that sub-category of the expanded category and fills the palette.
 */
fun categoryTreeCallback(activity: MainActivity): (TreeItem) -> Unit = { item ->
    if (item.isCategory) {
        activity.expandedCategory = if (activity.expandedCategory == item.name) null else item.name
        activity.selectedCategory = item.name
    } else {
        // A sub-category row makes the expanded category the selected one. If no category is
        // expanded, the current selection is kept.
        activity.selectedCategory = activity.expandedCategory ?: activity.selectedCategory
        activity.selectedSubCategory = item.name
    }
    activity.updatePaletteItems()
}
