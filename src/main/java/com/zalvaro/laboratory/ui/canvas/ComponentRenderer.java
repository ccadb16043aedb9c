/*
 * Draws a laboratory component onto an Android Canvas and converts its layer and terminal
 * positions from design space to board coordinates. drawComponent moves the canvas to the
 * component's position, applies the display scale, then shifts by half the canvas size so that
 * layer offsets are measured from the top-left corner. getLayerBounds, getLayerAnchor,
 * getTerminalPosition and findNearestTerminal do the same mapping in plain arithmetic, so hit
 * tests line up with what is drawn. drawSpring traces a sine-wave path along a board line. The
 * static paints are shared by every call, so drawComponent copies BITMAP_PAINT before it changes
 * the alpha.
 */
package com.zalvaro.laboratory.ui.canvas;

import util.CoordinateMapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zalvaro.laboratory.model.ComponentModel;
import com.zalvaro.laboratory.model.DragOffset;
import com.zalvaro.laboratory.model.Point;
import com.zalvaro.laboratory.model.Rect;
import com.zalvaro.laboratory.model.TerminalData;
import com.zalvaro.laboratory.parser.DragLine;
import com.zalvaro.laboratory.parser.FunctionalLayer;
import com.zalvaro.laboratory.parser.LayerFuncType;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * 组件渲染器
 * 处理Canvas渲染、弹簧画法、功能层变换
 */
public abstract class ComponentRenderer {

    /**
     * Fill paint for the terminal squares that drawComponent draws after all layers.
     */
    public static final Paint TERMINAL_PAINT;
    public static final Paint WIRE_PAINT;
    public static final Paint BITMAP_PAINT;

    static {
        TERMINAL_PAINT = new Paint();
        TERMINAL_PAINT.setStyle(Paint.Style.FILL);
        TERMINAL_PAINT.setColor(0xFFFFD700);

        WIRE_PAINT = new Paint();
        WIRE_PAINT.setStyle(Paint.Style.STROKE);
        WIRE_PAINT.setColor(0xFFE91224);
        WIRE_PAINT.setStrokeCap(Paint.Cap.ROUND);
        WIRE_PAINT.setStrokeJoin(Paint.Join.ROUND);
        WIRE_PAINT.setAntiAlias(true);

        BITMAP_PAINT = new Paint();
        BITMAP_PAINT.setAntiAlias(true);
        BITMAP_PAINT.setFilterBitmap(true);
    }


    /**
     * Layers are walked from the last index down to 0, so index 0 is painted last and ends up on
     * top. A layer is skipped if its index is not in the visible set or its bitmap is null; with
     * terminalsOnly set, any layer whose type is not TERMINAL is skipped too. The terminal squares
     * are drawn in every case. The outer save and restore in finally keep the translate and scale
     * from reaching the caller's canvas, even if drawing throws.
     */
    public static void drawComponent(Canvas canvas, ComponentModel comp, boolean terminalsOnly) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(comp, "model");

        float centerX = (float) comp.getPosX();
        float centerY = (float) comp.getPosY();

        int layerCount = canvas.save();
        canvas.translate(centerX, centerY);
        try {
            // The scale call is skipped when the display scale is exactly 1.
            if (comp.getDisplayScale() != 1.0) {
                float s = (float) comp.getDisplayScale();
                canvas.scale(s, s);
            }

            // Moves the origin to the canvas's top-left so the component's center sits at (posX,
            // posY); a canvas 200 wide shifts left by 100.
            float originX = (float) (-comp.getCanvasWidth() / 2);
            float originY = (float) (-comp.getCanvasHeight() / 2);
            canvas.translate(originX, originY);

            Set<Integer> visible = comp.getVisibleLayerIndices();
            double scaleX = comp.getScaleFactorX();
            double scaleY = comp.getScaleFactorY();
            DragOffset matrix = comp.getDragOffsetDesign();
            // Maps getCurrentAbs linearly into 0..1: values at or below 0.01 give 0 and values at
            // or above 0.51 give 1; 0.26 gives 0.5, which becomes alpha 127 for LIGHT layers.
            double lightAlpha = Math.min(Math.max((comp.getCurrentAbs() - 0.01) / 0.5, 0.0), 1.0);

            for (int i = comp.getBitmaps().size() - 1; i >= 0; i--) {
                if (!visible.contains(i)) continue;
                Bitmap bitmap = comp.getBitmaps().get(i);
                if (bitmap == null) continue;

                FunctionalLayer fl = comp.getFunctionalLayers().get(i);
                if (terminalsOnly && fl.getFuncType() != LayerFuncType.TERMINAL) continue;

                double[] offset = comp.getLayerOffsets().get(i);
                double[] size = comp.getLayerImageSizes().get(i);

                // Scaled sizes are rounded to whole pixels with rint, which rounds halves to even:
                // 101 × 0.5 = 50.5 becomes 50.
                float dx = (float) Math.rint(size[0] * scaleX);
                float dy = (float) Math.rint(size[1] * scaleY);

                float layerX = (float) offset[0];
                float layerY = (float) offset[1];

                // Slides the layer along its drag line by (percent − basePercent) of the line's
                // vector. With percent 0.8, base 0.5, a line running 100 in x and scaleX 1, x
                // grows by 30. A missing percent defaults to 0.5, so a layer with neither value
                // set does not move.
                if (fl.getFuncType() == LayerFuncType.DRAG_HORIZONTAL && fl.getDragLine() != null) {
                    double pct = fl.getPercent() != null ? fl.getPercent() : 0.5;
                    double basePct = fl.getBasePercent() != null ? fl.getBasePercent() : 0.5;
                    double dxLine = fl.getDragLine().getX2() - fl.getDragLine().getX1();
                    double dyLine = fl.getDragLine().getY2() - fl.getDragLine().getY1();
                    layerX += (float) ((pct - basePct) * dxLine * scaleX);
                    layerY += (float) ((pct - basePct) * dyLine * scaleY);
                }

                // A save for each layer keeps a knob's translate and rotate from affecting the
                // layers drawn after it.
                int layerSave = canvas.save();
                try {
                    Paint paint = new Paint(BITMAP_PAINT);
                    if (fl.getFuncType() == LayerFuncType.LIGHT) {
                        paint.setAlpha((int) (255 * lightAlpha));
                    } else {
                        paint.setAlpha(255);
                    }

                    switch (fl.getFuncType()) {
                        // Rotates about the center of the layer's rectangle by the component's
                        // rotary angle, in degrees as Canvas.rotate expects, then draws the bitmap
                        // centered on the new origin.
                        case ROTARY_KNOB: {
                            float cx = layerX + dx / 2;
                            float cy = layerY + dy / 2;
                            canvas.translate(cx, cy);
                            canvas.rotate((float) comp.getRotaryAngle());
                            canvas.drawBitmap(bitmap, null,
                                    new RectF(-dx / 2, -dy / 2, dx / 2, dy / 2), paint);
                            break;
                        }
                        // Same as the knob, but it uses this layer's own current auto angle, or 0
                        // when that is null.
                        case AUTO_ROTATE: {
                            float cx = layerX + dx / 2;
                            float cy = layerY + dy / 2;
                            canvas.translate(cx, cy);
                            canvas.rotate((float) (fl.getCurrentAutoAngle() != null ? fl.getCurrentAutoAngle() : 0.0));
                            canvas.drawBitmap(bitmap, null,
                                    new RectF(-dx / 2, -dy / 2, dx / 2, dy / 2), paint);
                            break;
                        }
                        // Shifted by the component's design drag offset, scaled per axis.
                        case CHILD_TERMINAL: {
                            float px = layerX + (float) (matrix.getDx() * scaleX);
                            float py = layerY + (float) (matrix.getDy() * scaleY);
                            canvas.drawBitmap(bitmap, null,
                                    new RectF(px, py, px + dx, py + dy), paint);
                            break;
                        }
                        default:
                            canvas.drawBitmap(bitmap, null,
                                    new RectF(layerX, layerY, layerX + dx, layerY + dy), paint);
                            break;
                    }
                } finally {
                    canvas.restoreToCount(layerSave);
                }
            }

            // Draw terminals
            float termRadius = (float) (8 * scaleX);
            // Each terminal is a square of side 8 × scaleX centered on its local point; with
            // scaleX 1.5 the side is 12, spanning localX − 6 to localX + 6.
            for (TerminalData t : comp.getTerminals()) {
                float lx = (float) (t.getLocalX() - termRadius / 2);
                float ly = (float) (t.getLocalY() - termRadius / 2);
                canvas.drawRect(lx, ly, lx + termRadius, ly + termRadius, TERMINAL_PAINT);
            }
        } finally {
            canvas.restoreToCount(layerCount);
        }
    }


    /**
     * Builds one path: a straight line from start down to the board line, a sine wave across the
     * inner span at boardY, then a straight line up to end. Nothing is drawn when the two points
     * are less than 1 apart horizontally. The caller supplies the paint.
     */
    public static void drawSpring(Canvas canvas, Point start, Point end, float boardY,
                                  ComponentModel comp, Paint paint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(start, "start");
        Intrinsics.checkNotNullParameter(end, "end");

        double x1 = start.getX();
        double y1 = start.getY();
        double x2 = end.getX();
        double y2 = end.getY();
        double dx = Math.abs(x2 - x1);

        if (dx < 1) return;

        // The straight lead at each end is 5% of the span, at most 2: a span of 20 gives 1 and a
        // span of 100 gives 2. signum keeps the leads inside the span when end lies left of start.
        double flat = Math.min(2.0, 0.05 * dx);
        double innerLeft = x1 + flat * Math.signum(x2 - x1);
        double innerRight = x2 - flat * Math.signum(x2 - x1);
        double innerSpan = innerRight - innerLeft;

        Double amplitudeVal = comp.getSpiralAmplitude();
        // The default amplitude grows with the start's height above the board: a start 20 away
        // gives sqrt(100) + 5 = 15.
        double amplitude = amplitudeVal != null ? amplitudeVal : (Math.sqrt(5 * Math.abs(y1 - boardY)) + 5);

        Double frequencyVal = comp.getSpiralFrequency();
        double frequency = frequencyVal != null ? frequencyVal : (Math.abs(dx) / 2);
        // The frequency is rounded to the nearest half, so 3.3 becomes rint(6.6) / 2 = 3.5. With a
        // whole number of half cycles, sin is 0 at t = 1, so the wave ends on boardY.
        frequency = Math.rint(frequency * 2) / 2.0;

        // Ten segments per unit of span. dx is at least 1 and each lead is at most 5% of dx, so
        // the inner span is at least 0.9 and segments is at least 9. That keeps the division by
        // segments in t away from zero.
        int segments = (int) Math.ceil(Math.abs(innerSpan) * 10.0);

        Path path = new Path();
        path.moveTo((float) x1, (float) y1);
        path.lineTo((float) innerLeft, (float) boardY);

        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            double x = innerLeft + innerSpan * t;
            double y = boardY + amplitude * Math.sin(t * frequency * 2 * Math.PI);
            path.lineTo((float) x, (float) y);
        }

        path.lineTo((float) x2, (float) y2);
        canvas.drawPath(path, paint);
    }


    /**
     * Returns the layer's rectangle in board coordinates, scaled by the display scale. Unlike
     * drawComponent, the sizes here are not rounded with rint, so edges can differ by a fraction
     * of a pixel.
     */
    public static Rect getLayerBounds(ComponentModel comp, FunctionalLayer fl) {
        double[] offset = comp.getLayerOffsets().get(fl.getLayerIndex());
        double[] size = comp.getLayerImageSizes().get(fl.getLayerIndex());
        double scaleX = comp.getScaleFactorX();
        double scaleY = comp.getScaleFactorY();
        double dispScale = comp.getDisplayScale();

        double lx = offset[0] * dispScale;
        double ly = offset[1] * dispScale;
        double w = size[0] * scaleX * dispScale;
        double h = size[1] * scaleY * dispScale;

        // The CHILD_TERMINAL and drag-line shifts repeat drawComponent's offsets, here also
        // multiplied by the display scale.
        if (fl.getFuncType() == LayerFuncType.CHILD_TERMINAL) {
            DragOffset m = comp.getDragOffsetDesign();
            lx += m.getDx() * scaleX * dispScale;
            ly += m.getDy() * scaleY * dispScale;
        }

        if (fl.getFuncType() == LayerFuncType.DRAG_HORIZONTAL && fl.getDragLine() != null) {
            double pct = fl.getPercent() != null ? fl.getPercent() : 0.5;
            double basePct = fl.getBasePercent() != null ? fl.getBasePercent() : 0.5;
            double dxLine = fl.getDragLine().getX2() - fl.getDragLine().getX1();
            double dyLine = fl.getDragLine().getY2() - fl.getDragLine().getY1();
            lx += (pct - basePct) * dxLine * scaleX * dispScale;
            ly += (pct - basePct) * dyLine * scaleY * dispScale;
        }

        // For rotating layers the result is a square whose half-side is half the diagonal, so it
        // covers the image at any angle; a 30×40 image gives a 50×50 square around its center.
        if (fl.getFuncType() == LayerFuncType.ROTARY_KNOB ||
                fl.getFuncType() == LayerFuncType.AUTO_ROTATE) {
            double maxDim = Math.hypot(w, h);
            double cx = lx + w / 2;
            double cy = ly + h / 2;
            double r = maxDim / 2;
            double canvasW = comp.getCanvasWidth() / 2 * dispScale;
            double canvasH = comp.getCanvasHeight() / 2 * dispScale;
            return new Rect(
                    comp.getPosX() - canvasW + cx - r,
                    comp.getPosY() - canvasH + cy - r,
                    comp.getPosX() - canvasW + cx + r,
                    comp.getPosY() - canvasH + cy + r);
        } else {
            double canvasW = comp.getCanvasWidth() / 2 * dispScale;
            double canvasH = comp.getCanvasHeight() / 2 * dispScale;
            return new Rect(
                    comp.getPosX() - canvasW + lx,
                    comp.getPosY() - canvasH + ly,
                    comp.getPosX() - canvasW + lx + w,
                    comp.getPosY() - canvasH + ly + h);
        }
    }


    /**
     * Returns the center of a layer in board coordinates, with size rounding, child offset and
     * drag shift matching drawComponent. An index outside the offsets list gives (0, 0). The final
     * step hands the local point, half the canvas size, the display scale and the position to
     * CoordinateMapper.mapLinear.
     */
    public static Point getLayerAnchor(ComponentModel comp, int layerIndex) {
        if (layerIndex < 0 || layerIndex >= comp.getLayerOffsets().size()) {
            return new Point(0, 0);
        }

        FunctionalLayer fl = comp.getFunctionalLayers().get(layerIndex);
        double[] offset = comp.getLayerOffsets().get(layerIndex);
        double[] size = comp.getLayerImageSizes().get(layerIndex);
        double scaleX = comp.getScaleFactorX();
        double scaleY = comp.getScaleFactorY();

        double dx = Math.rint(size[0] * scaleX);
        double dy = Math.rint(size[1] * scaleY);
        double anchorX = offset[0] + dx / 2;
        double anchorY = offset[1] + dy / 2;

        if (fl.getFuncType() == LayerFuncType.CHILD_TERMINAL) {
            DragOffset m = comp.getDragOffsetDesign();
            anchorX += m.getDx() * scaleX;
            anchorY += m.getDy() * scaleY;
        }

        if (fl.getFuncType() == LayerFuncType.DRAG_HORIZONTAL && fl.getDragLine() != null) {
            double pct = fl.getPercent() != null ? fl.getPercent() : 0.5;
            double basePct = fl.getBasePercent() != null ? fl.getBasePercent() : 0.5;
            anchorX += (pct - basePct) * (fl.getDragLine().getX2() - fl.getDragLine().getX1()) * scaleX;
            anchorY += (pct - basePct) * (fl.getDragLine().getY2() - fl.getDragLine().getY1()) * scaleY;
        }

        double dispScale = comp.getDisplayScale();
        double canvasW = comp.getCanvasWidth() / 2;
        double canvasH = comp.getCanvasHeight() / 2;

        return new Point(
                CoordinateMapper.mapLinear(anchorX, canvasW, dispScale, comp.getPosX()),
                CoordinateMapper.mapLinear(anchorY, canvasH, dispScale, comp.getPosY()));
    }


    /**
     * Local to board: (local − half canvas) × display scale + position. A local x of 150 on a
     * canvas 200 wide, at scale 2 and posX 500, gives (150 − 100) × 2 + 500 = 600. An index out of
     * range gives (0, 0).
     */
    public static Point getTerminalPosition(ComponentModel comp, int terminalIndex) {
        double dispScale = comp.getDisplayScale();
        double canvasW = comp.getCanvasWidth() / 2;
        double canvasH = comp.getCanvasHeight() / 2;

        if (terminalIndex >= 0 && terminalIndex < comp.getTerminals().size()) {
            TerminalData t = comp.getTerminals().get(terminalIndex);
            double x = (t.getLocalX() - canvasW) * dispScale + comp.getPosX();
            double y = (t.getLocalY() - canvasH) * dispScale + comp.getPosY();
            return new Point(x, y);
        }
        return new Point(0, 0);
    }

    /**
     * Tests against the model's stored bounding box, with the edges counted as inside, not against
     * the layer bounds.
     */
    public static boolean containsPoint(ComponentModel comp, float x, float y) {
        Intrinsics.checkNotNullParameter(comp, "comp");
        Rect box = comp.getBoundingBox();
        return x >= box.getLeft() && x <= box.getRight()
                && y >= box.getTop() && y <= box.getBottom();
    }

    /**
     * Compares squared distances so no square root is needed. The best distance starts at
     * snapRadius², so only terminals within the radius, including ones exactly on it, can win:
     * with radius 10, a terminal 6 and 8 away in x and y scores 100 and qualifies. Returns −1 when
     * none qualifies. Because the test uses <=, a tie goes to the later index.
     */
    public static int findNearestTerminal(ComponentModel comp, float x, float y, float snapRadius) {
        Intrinsics.checkNotNullParameter(comp, "model");

        double dispScale = comp.getDisplayScale();
        double canvasW = comp.getCanvasWidth() / 2;
        double canvasH = comp.getCanvasHeight() / 2;

        int bestIndex = -1;
        double bestDist = (double) snapRadius * snapRadius;

        for (int i = 0; i < comp.getTerminals().size(); i++) {
            TerminalData t = comp.getTerminals().get(i);
            double tx = (t.getLocalX() - canvasW) * dispScale + comp.getPosX();
            double ty = (t.getLocalY() - canvasH) * dispScale + comp.getPosY();
            double dist = (x - tx) * (x - tx) + (y - ty) * (y - ty);

            if (dist <= bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        return bestIndex;
    }
}
