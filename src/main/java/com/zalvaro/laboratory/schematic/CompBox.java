/*
 * Holds a component's layout box: top-left position, size, rotation and two flip flags, tied to a
 * fixed component id. Every field except compId is public and mutable, so a box can be moved,
 * resized, rotated or flipped in place. Equality and hashing cover all eight fields.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;

/**
 * 组件的布局边界框。
 *
 * @param compId  组件 ID
 * @param x       左上角 X
 * @param y       左上角 Y
 * @param w       宽度
 * @param h       高度
 * @param rotation 旋转角度
 * @param flipped 水平翻转
 * @param vflipped 垂直翻转
 */
public final class CompBox {

    /**
     * The only final field; it ties the box to its component and cannot change after construction.
     */
    public final int compId;

    public double x;

    public double y;

    public double w;

    public double h;

    public int rotation;

    public boolean flipped;

    public boolean vflipped;

    @Override
    public final int hashCode() {
        // Starts from compId, folds in x, y, w, h and rotation through CoordinateMapper helpers,
        // then adds the two flags. Because these fields are mutable, moving or resizing a box
        // changes its hash, so a box should not be changed while it serves as a hash key.
        return Boolean.hashCode(this.vflipped) + ((Boolean.hashCode(this.flipped) + CoordinateMapper.hashInt(this.rotation, CoordinateMapper.hashDouble(this.h, CoordinateMapper.hashDouble(this.w, CoordinateMapper.hashDouble(this.y, CoordinateMapper.hashDouble(this.x, Integer.hashCode(this.compId) * 31, 31), 31), 31), 31), 31)) * 31);
    }

    public CompBox(int compId, double x, double y, double w, double h, int rotation, boolean flipped, boolean vflipped) {
        this.compId = compId;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.rotation = rotation;
        this.flipped = flipped;
        this.vflipped = vflipped;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CompBox)) return false;
        CompBox compBox_ = (CompBox) obj;
        if (this.compId != compBox_.compId) return false;
        if (Double.compare(this.x, compBox_.x) != 0) return false;
        if (Double.compare(this.y, compBox_.y) != 0) return false;
        if (Double.compare(this.w, compBox_.w) != 0) return false;
        if (Double.compare(this.h, compBox_.h) != 0) return false;
        // Rotation is compared as an exact integer, so values 0 and 360 make two boxes unequal.
        if (this.rotation != compBox_.rotation) return false;
        if (this.flipped != compBox_.flipped) return false;
        return this.vflipped == compBox_.vflipped;
    }

    @Override
    public final String toString() {
        double x = this.x;
        double y = this.y;
        double w = this.w;
        double h = this.h;
        int rotation = this.rotation;
        boolean flipped = this.flipped;
        boolean vflipped = this.vflipped;
        StringBuilder sb = new StringBuilder("CompBox(compId=");
        sb.append(this.compId);
        sb.append(", x=");
        sb.append(x);
        sb.append(", y=");
        sb.append(y);
        sb.append(", w=");
        sb.append(w);
        sb.append(", h=");
        sb.append(h);
        sb.append(", rotation=");
        sb.append(rotation);
        sb.append(", flipped=");
        sb.append(flipped);
        sb.append(", vflipped=");
        sb.append(vflipped);
        sb.append(")");
        return sb.toString();
    }
}
