/*
 * Renders a line chart with dots onto a canvas. Each draw fills a white background, finds the
 * bounds of xData and yData, snaps them outward to 1-2-5 steps chosen by niceStep, then draws the
 * grid, blue axes with arrowheads, tick labels formatted by formatTick, the two axis labels, and
 * last the polyline and dots in array order. rawX and rawY are read only to decide whether to show
 * the no-data message, while xData and yData supply the plotted values, so callers must set both
 * pairs. Paints, paths and the exponent regex are built once in the constructor and reused, with
 * the paths rewound on each frame.
 */
package com.zalvaro.laboratory.ui;

import util.CoordinateMapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.Regex;

public final class ChartView extends View {
    public final Paint arrowPaint;
    public final Path arrowPath;
    public final Path xArrowPath;
    public final Paint axisPaint;
    public final Paint backgroundPaint;
    public final Path curvePath;
    public final Paint emptyTextPaint;
    /**
     * When true, onDraw stops right after the background, so neither the no-data message nor the
     * chart appears.
     */
    public boolean empty;
    public final Regex exponentRegex;
    public final Paint gridPaint;
    public final Paint labelPaint;
    public final Paint linePaint;
    public final Paint pointPaint;
    public final Paint tickLabelPaint;

    /**
     * Checked only for emptiness in onDraw; the plotted values come from xData and yData.
     */
    public double[] rawX;
    public double[] rawY;
    public String xLabel;
    public String yLabel;
    public boolean showAxes;

    /**
     * Points to plot, paired by index; onDraw reads yData[i] for every index of xData, so yData
     * must be at least as long, and both must be non-empty whenever rawX and rawY are.
     */
    public double[] xData;
    public double[] yData;

    public ChartView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.rawX = new double[0];
        this.rawY = new double[0];
        this.xLabel = "";
        this.yLabel = "";
        this.showAxes = true;
        this.xData = new double[0];
        this.yData = new double[0];
        this.arrowPath = new Path();
        this.xArrowPath = new Path();
        this.curvePath = new Path();
        // Matches a zero-padded exponent such as e-07 so formatTick can shorten it to e-7.
        this.exponentRegex = new Regex("e([+-])0(\\d)");

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        this.backgroundPaint = paint;

        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(-4144960);
        paint2.setStrokeWidth(1.0f);
        paint2.setAntiAlias(true);
        this.gridPaint = paint2;

        Paint paint3 = new Paint();
        paint3.setStyle(Paint.Style.STROKE);
        int blue = Color.BLUE;
        paint3.setColor(blue);
        paint3.setStrokeWidth(2.0f);
        paint3.setAntiAlias(true);
        this.axisPaint = paint3;

        Paint paint4 = new Paint();
        paint4.setStyle(Paint.Style.FILL);
        paint4.setColor(blue);
        paint4.setAntiAlias(true);
        this.arrowPaint = paint4;

        Paint paint5 = new Paint();
        paint5.setStyle(Paint.Style.FILL);
        paint5.setColor(blue);
        paint5.setAntiAlias(true);
        this.tickLabelPaint = paint5;

        Paint paint6 = new Paint();
        paint6.setStyle(Paint.Style.FILL);
        paint6.setColor(Color.RED);
        paint6.setAntiAlias(true);
        paint6.setFakeBoldText(true);
        this.labelPaint = paint6;

        Paint paint7 = new Paint();
        paint7.setStyle(Paint.Style.STROKE);
        paint7.setColor(-43776);
        paint7.setStrokeWidth(2.0f);
        paint7.setAntiAlias(true);
        paint7.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint = paint7;

        Paint paint8 = new Paint();
        paint8.setStyle(Paint.Style.FILL);
        paint8.setColor(-43776);
        paint8.setAntiAlias(true);
        this.pointPaint = paint8;

        Paint paint9 = new Paint();
        paint9.setStyle(Paint.Style.FILL);
        paint9.setColor(-6710887);
        // Scaled by screen density so the no-data message keeps its physical size across displays;
        // the tick and label paints instead get their sizes from the view width on every draw.
        paint9.setTextSize(context.getResources().getDisplayMetrics().density * 16.0f);
        paint9.setAntiAlias(true);
        paint9.setTextAlign(Paint.Align.CENTER);
        this.emptyTextPaint = paint9;
    }

    /**
     * Picks a grid step aiming at about eight intervals: range/8 is split into a power of ten and
     * a mantissa, and the mantissa is rounded up to 1, 2, 5 or 10. Range 37 gives rough 4.625,
     * power 1, mantissa 4.625, so step 5; range 0.3 gives rough 0.0375, power 0.01, mantissa 3.75,
     * so step 0.05. Non-positive ranges fall back to 1.
     */
    public static double niceStep(double range) {
        if (range <= 0.0d) {
            return 1.0d;
        }
        double roughStep = range / 8.0d;
        double pow = Math.pow(10.0d, Math.floor(Math.log10(roughStep)));
        double normalized = roughStep / pow;
        if (normalized <= 1.0d) {
            return pow;
        }
        if (normalized <= 2.0d) {
            return pow * 2.0d;
        }
        return normalized <= 5.0d ? pow * 5.0d : pow * 10.0d;
    }

    /**
     * Formats an axis value with just enough decimals for the step. Values within a millionth of a
     * step of zero print as "0", hiding residue such as 5.5e-17 left by i*step+min. Steps of 1 or
     * more print rounded integers, and a NaN value throws there instead of becoming 0.
     */
    public final String formatTick(double value, double step) {
        if (Math.abs(value) < step * 1.0E-6d) {
            return "0";
        }
        if (step >= 1.0d) {
            if (Double.isNaN(value)) {
                throw new IllegalArgumentException("Cannot round NaN value.");
            }
            return String.valueOf(Math.round(value));
        }
        // Decimals follow the step's magnitude: step 0.05 gives log10 -1.30, floor -2, so 2
        // decimals and "%.2f"; step 0.5 gives 1 decimal.
        int decimals = Math.max(0, (int) (-Math.floor(Math.log10(step))));
        // Steps below 1e-6 would need more than six decimals, so they switch to one-digit
        // scientific form, and the regex drops the exponent's leading zero, turning 1.5e-07 into
        // 1.5e-7. Locale.US keeps the decimal separator a dot whatever the device locale.
        if (decimals > 6) {
            String format = String.format(Locale.US, "%.1e", value);
            return this.exponentRegex.replace(format, "e$1$2");
        }
        return String.format(Locale.US, CoordinateMapper.concat("%.", decimals, "f"), value);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float width = (float) getWidth();
        float height = (float) getHeight();
        // A view not yet laid out has zero size; nothing is drawn then.
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        canvas.drawRect(0.0f, 0.0f, width, height, this.backgroundPaint);
        if (this.empty) {
            return;
        }
        // The emptiness test uses rawX and rawY, but everything below reads xData and yData.
        if (this.rawX.length == 0 || this.rawY.length == 0) {
            canvas.drawText("暂无可绘制的数据点", width / 2.0f, height / 2.0f, this.emptyTextPaint);
            return;
        }
        double[] xs = this.xData;
        double[] ys = this.yData;
        double maxX = xs[0];
        double minY = ys[0];
        int length = xs.length;
        double maxY = minY;
        double minX = maxX;
        // One pass finds both ranges, starting from the first point's values.
        for (int i = 1; i < length; i++) {
            double x = xs[i];
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            double y = ys[i];
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }
        // Without widening, niceStep(0) returns 1, and a value already on a step multiple, such as
        // a single x of 3, would give axisMinX = axisMaxX = 3 and an infinite scale. Widening
        // gives 2 to 4 with step 0.5.
        if (maxX - minX == 0.0d) {
            minX -= 1.0d;
            maxX += 1.0d;
        }
        if (maxY - minY == 0.0d) {
            minY -= 0.5d;
            maxY += 0.5d;
        }
        double stepX = niceStep(maxX - minX);
        double stepY = niceStep(maxY - minY);
        // Bounds snap outward to step multiples so the first and last grid lines sit on round
        // values: data from 3.2 to 40 with step 5 gives an axis from 0 to 40.
        double axisMaxX = Math.ceil(maxX / stepX) * stepX;
        double axisMinX = Math.floor(minX / stepX) * stepX;
        double axisMaxY = Math.ceil(maxY / stepY) * stepY;
        double axisMinY = Math.floor(minY / stepY) * stepY;
        // plot area: 70 left, 30 right, 40 top, 50 bottom
        float plotWidth = width - 70.0f - 30.0f;
        float plotHeight = height - 40.0f - 50.0f;
        // Views narrower than 100 or shorter than 90 pixels leave no plot area, so only the
        // background is drawn.
        if (plotWidth <= 0.0f || plotHeight <= 0.0f) {
            return;
        }
        double rangeX = axisMaxX - axisMinX;
        double scaleX = plotWidth / rangeX;
        double rangeY = axisMaxY - axisMinY;
        double scaleY = plotHeight / rangeY;
        // Rounding absorbs floating error in rangeX/stepX, so 7.9999999 becomes 8. The loop then
        // draws count+1 lines, from axisMinX through axisMaxX inclusive.
        int xTickCount = MathKt.roundToInt(rangeX / stepX);
        Paint grid = this.gridPaint;
        if (xTickCount >= 0) {
            int i = 0;
            while (true) {
                float x = (float) CoordinateMapper.mapLinear(i * stepX + axisMinX, axisMinX, scaleX, 70.0f);
                canvas.drawLine(x, 40.0f, x, 40.0f + plotHeight, grid);
                if (i == xTickCount) {
                    break;
                }
                i++;
            }
        }
        int yTickCount = MathKt.roundToInt(rangeY / stepY);
        if (yTickCount >= 0) {
            int i = 0;
            while (true) {
                // For y the arguments come in the reverse order of the x call, axisMaxY first and
                // the value second; tick marks and the curve use the same order.
                float y = (float) CoordinateMapper.mapLinear(axisMaxY, i * stepY + axisMinY, scaleY, 40.0f);
                canvas.drawLine(70.0f, y, 70.0f + plotWidth, y, grid);
                if (i == yTickCount) {
                    break;
                }
                i++;
            }
        }
        float axisY = plotHeight + 40.0f;
        Paint axis = this.axisPaint;
        canvas.drawLine(70.0f, 40.0f, 70.0f, axisY, axis);
        float axisEndX = 70.0f + plotWidth;
        canvas.drawLine(70.0f, axisY, axisEndX, axisY, axis);
        // Arrowhead length grows with width, with a minimum of 4 px: a width of 1080 gives 9.
        float arrowRaw = width / 120.0f;
        if (Float.isNaN(arrowRaw)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        float arrowRounded = (float) Math.round(arrowRaw);
        float arrowSize = arrowRounded < 4.0f ? 4.0f : arrowRounded;
        // arrow heads use a half-angle of pi/7
        Path yArrow = this.arrowPath;
        yArrow.rewind();
        // The y arrow's tip sits at the top of the axis, and its two base corners lie
        // cos(pi/7)*length below it, offset sin(pi/7)*length to either side.
        yArrow.moveTo(70.0f, 40.0f);
        double originX = 70.0f;
        double arrowLength = arrowSize;
        double halfWidth = Math.sin(0.4487989505128276d) * arrowLength;
        double top = 40.0f;
        yArrow.lineTo((float) (originX - halfWidth), (float) (Math.cos(0.4487989505128276d) * arrowLength + top));
        yArrow.lineTo((float) (Math.sin(0.4487989505128276d) * arrowLength + originX),
                (float) (Math.cos(0.4487989505128276d) * arrowLength + top));
        yArrow.close();
        Paint arrow = this.arrowPaint;
        canvas.drawPath(yArrow, arrow);
        Path xArrow = this.xArrowPath;
        xArrow.rewind();
        // The x arrow points right, with its base pulled back by cos(pi/7)*length and spread
        // vertically by sin(pi/7)*length.
        xArrow.moveTo(axisEndX, axisY);
        double tipX = axisEndX;
        double arrowBack = Math.cos(0.4487989505128276d) * arrowLength;
        double tipY = axisY;
        xArrow.lineTo((float) (tipX - arrowBack), (float) (tipY - Math.sin(0.4487989505128276d) * arrowLength));
        xArrow.lineTo((float) (tipX - Math.cos(0.4487989505128276d) * arrowLength),
                (float) (Math.sin(0.4487989505128276d) * arrowLength + tipY));
        xArrow.close();
        canvas.drawPath(xArrow, arrow);
        // Tick text scales with width, with a minimum of 9: a width of 1080 gives 1080/110 = 9.8,
        // truncated to 9.
        int tickSizeRaw = (int) (width / 110.0f);
        float tickTextSize = tickSizeRaw < 9 ? 9 : tickSizeRaw;
        Paint tick = this.tickLabelPaint;
        tick.setTextSize(tickTextSize);
        tick.setTextAlign(Paint.Align.CENTER);
        if (xTickCount >= 0) {
            int i = 0;
            while (true) {
                double value = i * stepX + axisMinX;
                float x = (float) CoordinateMapper.mapLinear(value, axisMinX, scaleX, originX);
                canvas.drawLine(x, axisY, x, axisY + 5.0f, axis);
                // Each label sits below its 5 px tick mark, with the baseline one text height plus
                // 8 px under the axis.
                canvas.drawText(formatTick(value, stepX), x, axisY + tickTextSize + 8.0f, tick);
                if (i == xTickCount) {
                    break;
                }
                i++;
            }
        }
        tick.setTextAlign(Paint.Align.RIGHT);
        float pointRadius = 3.0f;
        if (yTickCount >= 0) {
            int i = 0;
            while (true) {
                double value = i * stepY + axisMinY;
                float y = (float) CoordinateMapper.mapLinear(axisMaxY, value, scaleY, top);
                canvas.drawLine(65.0f, y, 70.0f, y, axis);
                // Right-aligned to end at x=62, left of the 5 px tick; the baseline is lowered by
                // a third of the text size to bring the text level with its grid line.
                canvas.drawText(formatTick(value, stepY), 62.0f, tickTextSize / 3.0f + y, tick);
                if (i == yTickCount) {
                    break;
                }
                i++;
            }
        }
        // Label text has a minimum of 14: a width of 1080 gives 15.
        int labelSizeRaw = (int) (width / 70.0f);
        float labelTextSize = labelSizeRaw < 14 ? 14 : labelSizeRaw;
        Paint label = this.labelPaint;
        label.setTextSize(labelTextSize);
        label.setTextAlign(Paint.Align.LEFT);
        float measureText = label.measureText(this.xLabel);
        float labelRight = axisEndX + 6.0f;
        // The x label goes 6 px past the axis end; if that would run within 4 px of the right
        // edge, it is moved to end 2 px before the axis end instead.
        float xLabelX = labelRight + measureText > width - 4.0f ? axisEndX - measureText - 2.0f : labelRight;
        canvas.drawText(this.xLabel, xLabelX, labelTextSize / 2.0f + axisY + 2.0f, label);
        // save and restoreToCount in finally keep the translate and rotate from carrying over to
        // the curve drawn next, even if drawText throws.
        int save = canvas.save();
        // The translation puts the origin left of the y axis and one label length below the plot
        // top.
        canvas.translate(70.0f - labelTextSize - 8.0f, 40.0f + label.measureText(this.yLabel));
        try {
            // Rotating by -90° makes the y label run upward from the translated origin, ending at
            // the plot top.
            canvas.rotate(-90.0f);
            canvas.drawText(this.yLabel, 0.0f, 0.0f, label);
        } finally {
            canvas.restoreToCount(save);
        }
        // Points are joined in array order, not sorted by x, so unsorted data yields a zigzag
        // line.
        Path curve = this.curvePath;
        curve.rewind();
        int pointCount = xs.length;
        for (int i = 0; i < pointCount; i++) {
            float px = (float) CoordinateMapper.mapLinear(xs[i], axisMinX, scaleX, originX);
            float py = (float) CoordinateMapper.mapLinear(axisMaxY, ys[i], scaleY, top);
            if (i == 0) {
                curve.moveTo(px, py);
            } else {
                curve.lineTo(px, py);
            }
        }
        canvas.drawPath(curve, this.linePaint);
        // Plots with more than 500 points shrink the dots from radius 3 to 1.5.
        if (xs.length > 500) {
            pointRadius = 1.5f;
        }
        int circleCount = xs.length;
        // Dots are drawn after the line, so they sit on top of it.
        for (int i = 0; i < circleCount; i++) {
            canvas.drawCircle((float) CoordinateMapper.mapLinear(xs[i], axisMinX, scaleX, originX),
                    (float) CoordinateMapper.mapLinear(axisMaxY, ys[i], scaleY, top), pointRadius, this.pointPaint);
        }
    }

}
