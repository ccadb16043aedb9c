/*
 * One click listener class serves two adapters. owner and item are held as Object and cast at
 * click time according to mode.
 */
package listener;

import android.view.View;

import com.zalvaro.laboratory.model.PaletteItem;
import com.zalvaro.laboratory.ui.palette.CategoryTreeAdapter;
import com.zalvaro.laboratory.ui.palette.ComponentPaletteAdapter;
import com.zalvaro.laboratory.ui.palette.TreeItem;

/**
 * Row click of the palette lists: mode 1 hands a category-tree row to the tree's listener, mode 2
 * hands a palette cell to ComponentPaletteAdapter.onItemClick.
 */
public final class ShowCurrentListener implements View.OnClickListener {
    public final Object owner;
    public final int mode;
    public final Object item;

    public ShowCurrentListener(Object owner, int mode, Object item) {
        this.owner = owner;
        this.mode = mode;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Only mode 1 goes to the tree. Every other value, not just 2, is treated as a palette
        // cell, so owner and item must then be a ComponentPaletteAdapter and a PaletteItem, or the
        // casts throw ClassCastException.
        if (this.mode == 1) {
            ((CategoryTreeAdapter) this.owner).listener.invoke((TreeItem) this.item);
        } else {
            ComponentPaletteAdapter.onItemClick((ComponentPaletteAdapter) this.owner, (PaletteItem) this.item);
        }
    }
}
