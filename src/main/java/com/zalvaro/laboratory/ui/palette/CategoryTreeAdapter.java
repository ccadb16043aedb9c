/*
 * Backs a list view that shows a two-level tree menu, turning each TreeItem in items into one row
 * that is either a category header with a chevron or a plain child item. getView reuses or
 * inflates the item_category_tree row, shows only the text view that fits the item's kind, and
 * colours the text by its selection flag. Each row's click goes to a ShowCurrentListener built
 * from this adapter, the code 1 and that row's TreeItem.
 */
package com.zalvaro.laboratory.ui.palette;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvaro.laboratory.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import listener.ShowCurrentListener;

/**
 * 侧边分类树适配器
 * 管理分类与子项，展示分层级树状菜单
 *
 * @param context  上下文
 * @param items    树节点列表
 * @param listener 点击事件监听
 */
public final class CategoryTreeAdapter extends BaseAdapter {
    public final Context context;
    /**
     * Raw list whose elements must all be TreeItem, because getItem and getView cast them without
     * checking, and any other element fails with a ClassCastException.
     */
    public final List items;
    public final Function1<TreeItem, Unit> listener;
    public static final int VIEW_TYPE;

    static {
        VIEW_TYPE = 0;
    }

    /**
     * Only context is checked for null here, so a null items list fails later, on the first
     * getCount or getView call.
     */
    public CategoryTreeAdapter(Context context, List items, Function1<TreeItem, Unit> listener) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public final Object getItem(int position) {
        return (TreeItem) items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes and are not
        // stable.
        return position;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    // 构建并返回指定项的树形列表行视图
    /**
     * 获取列表项视图
     * 构建并返回指定位置的树形列表行视图
     *
     * @param position    当前项位置
     * @param convertView 复用视图
     * @param parent      父容器
     * @return 列表项视图
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TreeItem treeItem = (TreeItem) items.get(position);
        Context currentContext = this.context;

        // A recycled row may come from the other kind of item, which is safe because both branches
        // below set the visibility of all three views.
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(currentContext).inflate(R.layout.item_category_tree, parent, false);
        }

        View categoryHeaderViewRaw = rowView.findViewById(R.id.tv_category_header);
        // Throws at once if the inflated layout lacks this id, instead of failing later on the
        // cast.
        Intrinsics.checkNotNullExpressionValue(categoryHeaderViewRaw, "findViewById(...)");
        TextView categoryHeaderView = (TextView) categoryHeaderViewRaw;

        View categoryItemViewRaw = rowView.findViewById(R.id.tv_category_item);
        Intrinsics.checkNotNullExpressionValue(categoryItemViewRaw, "findViewById(...)");
        TextView categoryItemView = (TextView) categoryItemViewRaw;

        View chevronRaw = rowView.findViewById(R.id.tv_chevron);
        Intrinsics.checkNotNullExpressionValue(chevronRaw, "findViewById(...)");
        TextView chevronView = (TextView) chevronRaw;

        boolean isCategory = treeItem.isCategory;

        boolean isSelected = treeItem.isSelected;
        String name = treeItem.name;

        if (isCategory) {
            categoryHeaderView.setVisibility(View.VISIBLE);
            categoryItemView.setVisibility(View.GONE);
            chevronView.setVisibility(View.VISIBLE);
            // The chevron is rotated 180 degrees for an expanded category and 0 for a collapsed
            // one, so one glyph shows both states.
            chevronView.setRotation(treeItem.isExpanded ? 180f : 0f);
            categoryHeaderView.setText(name);

            int headerColor;
            // Selected headers and selected child items share tree_selected_text, while unselected
            // ones use separate colours.
            if (isSelected) {
                headerColor = currentContext.getColor(R.color.tree_selected_text);
            } else {
                headerColor = currentContext.getColor(R.color.tree_header_text);
            }
            categoryHeaderView.setTextColor(headerColor);
        } else {
            categoryHeaderView.setVisibility(View.GONE);
            chevronView.setVisibility(View.GONE);
            categoryItemView.setVisibility(View.VISIBLE);
            categoryItemView.setText(name);

            int itemColor;
            if (isSelected) {
                itemColor = currentContext.getColor(R.color.tree_selected_text);
            } else {
                itemColor = currentContext.getColor(R.color.tree_item_text);
            }
            categoryItemView.setTextColor(itemColor);
        }

        // A fresh listener is set on every bind, so a recycled view's click always refers to the
        // item now at this position, not the one it showed before.
        rowView.setOnClickListener(new ShowCurrentListener(this, 1, treeItem));
        return rowView;
    }
}
