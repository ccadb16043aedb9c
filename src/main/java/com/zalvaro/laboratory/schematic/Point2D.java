/*
 * Immutable 2-D point with value equality; its hash is 31 times x's hash plus y's hash.
 */
package com.zalvaro.laboratory.schematic;

public final class Point2D {
    public final double pointX;
    public final double pointY;

    public Point2D(double x, double y) {
        this.pointX = x;
        this.pointY = y;
    }

    public String toString() {
        return "Point2D(x=" + this.pointX + ", y=" + this.pointY + ")";
    }

    public int hashCode() {
        return Double.hashCode(this.pointY) + (Double.hashCode(this.pointX) * 31);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Point2D)) {
            return false;
        }
        Point2D point2D = (Point2D) obj;
        // Double.compare makes (0.0, 1.0) and (-0.0, 1.0) different points, while NaN coordinates
        // still equal themselves.
        return Double.compare(this.pointX, point2D.pointX) == 0 && Double.compare(this.pointY, point2D.pointY) == 0;
    }
}
