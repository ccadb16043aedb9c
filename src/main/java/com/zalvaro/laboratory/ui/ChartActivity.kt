/*
 * Draws one component's measurements as a chart. It picks the registry component with the most
 * data points, maps the registry label to a title, axis labels and X/Y series, stores raw and
 * display arrays on `ChartView`, then invalidates it. Time-based charts keep point order and shift
 * X to start at 0; the others turn `showAxes` off and sort points by X. With no data it shows an
 * empty chart and stays open.
 */
package com.zalvaro.laboratory.ui

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import base.HostActivity
import com.zalvaro.laboratory.R
import locator.ServiceLocator
import kotlin.math.abs

/**
 * ChartActivity — 图线展示
 *
 * - 按所选图线类型绘制数据点最多的元件的数据
 */
class ChartActivity : HostActivity() {

    private lateinit var chartView: ChartView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chart)

        chartView = findViewById(R.id.chartView)
        titleView = findViewById(R.id.titleText)
        subtitleView = findViewById(R.id.subtitleText)

        val btnBack = findViewById<Button>(R.id.btnBack)
        btnBack.setOnClickListener(NavigationClickListener(this, DEFAULT_INDEX))

        // 选取数据点最多的元件
        // 无数据时显示空图表和提示文字
        val comp = ServiceLocator.getRegistry().let { registry ->
            registry.components.filter { it.points.isNotEmpty() }.maxByOrNull { it.points.size }
        } ?: run {
            // 无数据时显示空图表和提示，不 finish
            titleView.text = ""
            subtitleView.text = "元件:   数据点: 0"
            chartView.empty = true
            chartView.rawX = DoubleArray(0); chartView.rawY = DoubleArray(0)
            chartView.xData = DoubleArray(0); chartView.yData = DoubleArray(0)
            chartView.invalidate()
            return
        }

        // 图线类型从注册表获取
        val usedLabel = ServiceLocator.getRegistry().label

        // Any label other than the six listed gets the power-time title, and the `else` branch
        // below uses the same power-time data, so title and data agree.
        titleView.text = when (usedLabel) {
            "V-t" -> "电压-时间图线"
            "I-t" -> "电流-时间图线"
            "V-I" -> "电压-电流图线"
            "P-V" -> "功率-电压图线"
            "P-I" -> "功率-电流图线"
            "P-R" -> "功率-电阻图线"
            else -> "功率-时间图线"
        }
        subtitleView.text = getString(R.string.chart_subtitle, comp.compName, comp.points.size)

        // 准备画图
        val sorted = comp.points.toList()
        chartView.empty = false
        val xs = ArrayList<Double>()
        val ys = ArrayList<Double>()

        // 图表：按所选 x 轴模式绘制
        chartView.showAxes = true
        // 根据图线类型设置坐标轴标签和数据
        when (usedLabel) {
            "V-t" -> { chartView.xLabel = "t/s"; chartView.yLabel = "U/V"
                sorted.forEach { xs.add(it.time); ys.add(it.voltage) } }
            "I-t" -> { chartView.xLabel = "t/s"; chartView.yLabel = "I/A"
                sorted.forEach { xs.add(it.time); ys.add(it.current) } }
            "V-I" -> { chartView.showAxes = false; chartView.xLabel = "I/A"; chartView.yLabel = "U/V"
                sorted.forEach { xs.add(it.current); ys.add(it.voltage) } }
            "P-V" -> { chartView.showAxes = false; chartView.xLabel = "U/V"; chartView.yLabel = "P/W"
                sorted.forEach { xs.add(it.voltage); ys.add(it.power) } }
            "P-I" -> { chartView.showAxes = false; chartView.xLabel = "I/A"; chartView.yLabel = "P/W"
                sorted.forEach { xs.add(it.current); ys.add(it.power) } }
            "P-R" -> { chartView.showAxes = false; chartView.xLabel = "R/Ω"; chartView.yLabel = "P/W"
                // 电流为 0 的点无法计算电阻，跳过
                sorted.forEach { if (it.current != 0.0) { xs.add(abs(it.voltage / it.current)); ys.add(abs(it.power)) } } }
            else -> { chartView.xLabel = "t/s"; chartView.yLabel = "P/W"
                sorted.forEach { xs.add(it.time); ys.add(it.power) } }
        }
        // ArrayList → DoubleArray
        chartView.rawX = DoubleArray(xs.size) { xs[it] }
        chartView.rawY = DoubleArray(ys.size) { ys[it] }
        // Each branch adds to both lists together, so their lengths match. Emptiness comes only
        // from P-R when every point has zero current; for other points R is |V/I|, e.g. V = -2, I
        // = 0.5 gives 4.
        if (chartView.rawX.isEmpty() || ys.isEmpty()) {
            chartView.xData = DoubleArray(0); chartView.yData = DoubleArray(0)
        } else {
            // Copies keep `rawX` and `rawY` unshifted and unsorted, while `xData` and `yData`
            // receive the transformed values.
            var cx = chartView.rawX.copyOf(); var cy = chartView.rawY.copyOf()
            if (chartView.showAxes) {
                // 时间类图线：X 轴平移到从 0 开始
                var minX = cx[0]
                // The shift uses the minimum rather than the first value, so times 5, 3, 8 become
                // 2, 0, 5.
                for (i in 1 until cx.size) { if (cx[i] < minX) minX = cx[i] }
                for (i in cx.indices) { cx[i] -= minX }
            } else {
                // 其余图线：按 X 升序排列数据点
                val indices = (0 until cx.size step 1).sortedBy { cx[it] }
                // Index positions are sorted by X and the same order is applied to Y, keeping
                // pairs matched. For example, X 3, 1, 2 with Y a, b, c becomes 1, 2, 3 with b, c,
                // a.
                val newX = DoubleArray(cx.size)
                val newY = DoubleArray(cy.size)
                for (j in indices.indices) { newX[j] = cx[indices[j]]; newY[j] = cy[indices[j]] }
                cx = newX; cy = newY
            }
            chartView.xData = cx; chartView.yData = cy
        }

        // 请求重绘
        chartView.invalidate()
    }

}
