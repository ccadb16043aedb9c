/*
 * Describes a canvas by width and height, together with its component layer list and terminal
 * definitions, with value equality over all four fields.
 */
package com.zalvaro.laboratory.manager;

import util.CoordinateMapper;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * 画布尺寸 + 组件图层 + 端子定义。
 *
 * @param width     画布宽度
 * @param height    画布高度
 * @param layers    组件图层
 * @param terminals 端子
 */
public final class LayersConfig {

    public final double width;

    public final double height;

    public final List<LayerInfo> layers;

    public final List<TerminalDef> terminals;

    @Override
    public final int hashCode() {
        // Width seeds the hash, height is folded in next, then layers is added and scaled by 31,
        // and terminals is added last, in the same order that equals checks.
        return this.terminals.hashCode() + ((this.layers.hashCode() + CoordinateMapper.hashDouble(this.height, Double.hashCode(this.width) * 31, 31)) * 31);
    }

    public LayersConfig(double width, double height, List<LayerInfo> layers, List<TerminalDef> terminals) {
        // Null layer or terminal lists are rejected here, before any field is set. Width and
        // height are not range-checked.
        Intrinsics.checkNotNullParameter(layers, "layers");
        Intrinsics.checkNotNullParameter(terminals, "terminals");
        this.width = width;
        this.height = height;
        // Both lists are kept as passed and not copied, so later changes the caller makes to them
        // show up in this object and its hash.
        this.layers = layers;
        this.terminals = terminals;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LayersConfig)) return false;
        LayersConfig layersConfig = (LayersConfig) obj;
        if (Double.compare(this.width, layersConfig.width) != 0) return false;
        if (Double.compare(this.height, layersConfig.height) != 0) return false;
        if (!Intrinsics.areEqual(this.layers, layersConfig.layers)) return false;
        return Intrinsics.areEqual(this.terminals, layersConfig.terminals);
    }

    @Override
    public final String toString() {
        return "LayersConfig(width=" + this.width + ", height=" + this.height + ", layers=" + this.layers + ", terminals=" + this.terminals + ")";
    }
}
