/*
 * Shows palette items as rows with a name and a thumbnail that is filled in asynchronously. The
 * constructor builds a Job and a main-dispatcher CoroutineScope on it, then either starts the
 * thumbnail load or clears loading at once. getView reads thumbnailCache, keyed by item name,
 * under a lock on the map and shows a transparent image until loading is false and a bitmap
 * exists. onItemClick hands the prefix, the item name and any cached bitmap to callback, and
 * starts the key task while ResourceLoader.aesKeyReady is false.
 */
package com.zalvaro.laboratory.ui.palette;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvaro.laboratory.R;
import com.zalvaro.laboratory.manager.ResourceLoader;
import com.zalvaro.laboratory.model.PaletteItem;

import listener.ShowCurrentListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

/**
 * 组件面板项适配器
 * 渲染单个组件项缩略图，并支持异步加载预览图
 *
 * @param context  上下文
 * @param items    面板项列表
 * @param prefix   前缀标识
 * @param loader   资源加载器
 * @param callback 点击回调
 */
public final class ComponentPaletteAdapter extends BaseAdapter {
    public final Context context;
    public final List<PaletteItem> items;
    public final String prefix;
    public final ResourceLoader loader;
    public final Function4<String, String, String, Bitmap, Unit> callback;
    /**
     * Item name to Bitmap; every read in this class locks the map itself, so any writer must lock
     * the same object to stay consistent with them.
     */
    public final LinkedHashMap thumbnailCache;
    /**
     * Starts true, and while it is true every row shows a transparent preview whatever the cache
     * holds.
     */
    public boolean loading;
    public final CompletableJob job;
    public final CoroutineScope scope;

    public ComponentPaletteAdapter(Context context, List<PaletteItem> items, String prefix, ResourceLoader loader, Function4<String, String, String, Bitmap, Unit> callback) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        Intrinsics.checkNotNullParameter(loader, "loader");
        this.context = context;
        this.items = items;
        this.prefix = prefix;
        this.loader = loader;
        this.callback = callback;
        this.thumbnailCache = new LinkedHashMap();
        this.loading = true;
        CompletableJob createdJob = JobKt.Job(null);
        this.job = createdJob;
        // Coroutines launched in scope run on the main dispatcher and are children of job, so
        // cancelling job cancels them.
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(createdJob));

        // isBlank is true for an empty prefix and for whitespace such as "  ", so both skip
        // loading.
        boolean nameIsBlank = StringsKt.isBlank(prefix);
        boolean emptyItems = items.isEmpty();

        // Thumbnail loading starts only when the prefix is not blank and items is non-empty.
        // Otherwise loading is cleared at once, and every preview stays transparent because the
        // cache is still empty.
        boolean hasInput = !nameIsBlank && !emptyItems;
        if (hasInput) {
            this.loading = true;
            LoadThumbnailsKt.startThumbnailLoad(this);
        } else {
            this.loading = false;
            // Rebinds rows that were already drawn while loading was still true.
            this.notifyDataSetChanged();
        }
    }

    /**
     * 获取列表项视图
     * 渲染单个组件项缩略图，并支持异步加载预览图
     *
     * @param position    当前项位置
     * @param convertView 复用视图
     * @param parent      父容器
     * @return 列表项视图
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(this.context).inflate(R.layout.item_palette, parent, false);
        }

        PaletteItem item = (PaletteItem) this.items.get(position);

        View ivPreviewRaw = rowView.findViewById(R.id.iv_preview);
        Intrinsics.checkNotNullExpressionValue(ivPreviewRaw, "findViewById(...)");
        ImageView ivPreview = (ImageView) ivPreviewRaw;

        View tvNameRaw = rowView.findViewById(R.id.tv_name);
        Intrinsics.checkNotNullExpressionValue(tvNameRaw, "findViewById(...)");
        ((TextView) tvNameRaw).setText(item.getName());

        // For example, once loading is false, an item named "Button" with a cached bitmap shows
        // it, while "Slider" with no entry stays transparent.
        boolean isLoading = this.loading;
        if (!isLoading) {
            LinkedHashMap cache = this.thumbnailCache;
            Bitmap thumbnail;
            synchronized (cache) {
                thumbnail = (Bitmap) cache.get(item.getName());
            }
            if (thumbnail != null) {
                ivPreview.setImageBitmap(thumbnail);
            } else {
                ivPreview.setImageResource(android.R.color.transparent);
            }
        } else {
            ivPreview.setImageResource(android.R.color.transparent);
        }

        // Code 2 with the bound PaletteItem, so a click refers to the item now shown in this
        // recycled row.
        rowView.setOnClickListener(new ShowCurrentListener(this, 2, item));
        return rowView;
    }

    /**
     * 组件项点击回调逻辑
     * 将所选项及其缓存的缩略图交给回调，必要时启动后台任务
     *
     * @param adapter 所属适配器
     * @param item    目标项模型
     */
    public static void onItemClick(ComponentPaletteAdapter adapter, PaletteItem item) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(item, "$item");
        LinkedHashMap cache = adapter.thumbnailCache;
        // Stays null when no thumbnail is cached for this name yet, so callback must accept a null
        // bitmap.
        Bitmap tempBitmap = null;
        synchronized (cache) {
            tempBitmap = (Bitmap) cache.get(item.getName());
        }

        // prefix is passed as both the first and the third argument.
        adapter.callback.invoke(adapter.prefix, item.getName(), adapter.prefix, tempBitmap);

        ResourceLoader localLoader = adapter.loader;
        localLoader.getClass();

        // The flag is static, so it is shared by every adapter, and while it stays false each
        // click starts the ensure task again.
        boolean isKeyReady = ResourceLoader.aesKeyReady;
        if (!isKeyReady) {
            EnsureAesKeyKt.startEnsureAesKey(adapter);
        }
    }

    @Override
    public final Object getItem(int position) {
        // Same cast as in onItemClick and getView: items must hold PaletteItem only.
        return (PaletteItem) this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }
}
