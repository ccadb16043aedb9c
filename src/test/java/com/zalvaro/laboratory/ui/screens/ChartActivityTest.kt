/*
 * Fills the registry from ServiceLocator with two components, sets its label to a chart type and
 * launches ChartActivity. It then reads the title, the subtitle and the chart view's xData and
 * yData. The label is set before each launch, and a new activity is built for each chart type. The
 * P-R run also lays the chart out, draws it into an 800 by 480 bitmap and scans the left margin
 * for red pixels.
 */
package com.zalvaro.laboratory.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.TextView
import com.zalvaro.laboratory.R
import com.zalvaro.laboratory.manager.ComponentRecord
import com.zalvaro.laboratory.manager.DataPoint
import com.zalvaro.laboratory.ui.ChartActivity
import com.zalvaro.laboratory.ui.ChartView
import locator.ServiceLocator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Charts: the component with the most recorded points is plotted as the chosen chart type. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartActivityTest {
    @Test
    fun drawsTheRecordedPointsOfTheChosenType() {
        val registry = ServiceLocator.getRegistry()
        // Emptied first so that only the two components added below compete for the chart;
        // anything already in the registry could change which one is plotted.
        registry.components.clear()
        // One point, fewer than the resistor's three, so the lamp is not the component plotted.
        registry.components.add(ComponentRecord(1, "灯泡").apply { points.add(DataPoint(0.1, 0.5, 1.0, 0.5)) })
        val resistor = ComponentRecord(2, "定值电阻")
        // time, current, voltage, power (as the recorder samples them)
        resistor.points.add(DataPoint(5.0, 0.3, 3.0, 0.9))
        resistor.points.add(DataPoint(6.5, 0.0, 0.0, 0.0))
        resistor.points.add(DataPoint(8.0, 0.1, 0.5, 0.05))
        registry.components.add(resistor)

        registry.label = "I-t"
        var activity = Robolectric.buildActivity(ChartActivity::class.java).setup().get()
        var chart = activity.findViewById<ChartView>(R.id.chartView)
        assertEquals("电流-时间图线", activity.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals("元件: 定值电阻   数据点: 3", activity.findViewById<TextView>(R.id.subtitleText).text.toString())
        // x is the time since the first sample: 5.0, 6.5 and 8.0 become 0.0, 1.5 and 3.0, while y
        // keeps each point's current.
        assertArrayEquals(doubleArrayOf(0.0, 1.5, 3.0), chart.xData, 1e-9)
        assertArrayEquals(doubleArrayOf(0.3, 0.0, 0.1), chart.yData, 1e-9)

        // P-R: R = |U/I| sorted ascending, the zero-current point skipped
        registry.label = "P-R"
        activity = Robolectric.buildActivity(ChartActivity::class.java).setup().get()
        chart = activity.findViewById(R.id.chartView)
        assertEquals("功率-电阻图线", activity.findViewById<TextView>(R.id.titleText).text.toString())
        // 3.0/0.3 gives 10 and 0.5/0.1 gives 5, sorted to 5 then 10; the 6.5 s point has zero
        // current and is dropped.
        assertArrayEquals(doubleArrayOf(5.0, 10.0), chart.xData, 1e-9)
        // Each power stays with its resistance: 0.05 goes with 5 and 0.9 with 10.
        assertArrayEquals(doubleArrayOf(0.05, 0.9), chart.yData, 1e-9)
        // Sized by hand to match the bitmap, so the drawing covers the area that the pixel scan
        // reads.
        chart.layout(0, 0, 800, 480)
        val bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        chart.draw(Canvas(bitmap))
        // the red y label runs up the left margin from below the plot top (y 40), inside the view
        assertTrue((0 until 60).any { x -> (42 until 480).any { y -> bitmap.getPixel(x, y).let { Color.red(it) > 200 && Color.green(it) < 128 } } })
    }
}
