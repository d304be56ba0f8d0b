/*
 * Draws a grid of 2dp dots on a 10dp pitch, centred horizontally across about 80% of the width
 * with at most 72 columns. Rows fill the height inside the vertical padding.
 */
package com.valsara.netfm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class Speaker(context: Context) : View(context) {
    private val dots = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.color(R.color.speaker_dot) }

    override fun onDraw(canvas: Canvas) {
        val pitch = context.dp(10)
        // At a width of 1000px and density 2, the pitch is 20, so 800 / 20 gives 40 columns.
        val columns = ((width * 0.8f) / pitch).toInt().coerceAtMost(72)
        val dot = context.dp(2).toFloat()
        // With 100px of space and a 4px dot radius, the rows are (92 / 20) + 1, which is 5.
        val space = (height - paddingTop - paddingBottom).toFloat()
        // Rows that fit fully, counting the radius at both edges
        val rows = if (space < 2 * dot) 0 else ((space - 2 * dot) / pitch).toInt() + 1
        // Centres the grid: (1000 - 39 * 20) / 2 gives 110px for the first column.
        val left = (width - (columns - 1) * pitch) / 2f
        val top = paddingTop + dot
        for (x in 0 until columns) {
            for (y in 0 until rows) canvas.drawCircle(x * pitch + left, y * pitch + top, dot, dots)
        }
    }
}
