/*
 * Extension helpers that build the app's views in code. Sizes given as plain numbers are treated
 * as dp and converted with dp, while the negative MATCH and WRAP constants pass through unchanged.
 * tap adds a ripple and a click handler to any view, and iconButton combines shape, tap and a
 * content description into a ready button.
 */
package com.valsara.netfm

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Rounds the density-scaled value to the nearest pixel, so 10 at density 2.75 gives 27.5, which
 * becomes 28.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
fun Context.color(id: Int): Int = getColor(id)

/**
 * Draws a vertical gradient from fill down to bottom; because bottom defaults to fill, the result
 * is a flat colour unless it is overridden. A non-null border adds a 1dp stroke.
 */
fun Context.shape(fill: Int, radius: Int = 0, border: Int? = null, bottom: Int = fill): GradientDrawable =
    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(fill, bottom)).apply {
        cornerRadius = dp(radius).toFloat()
        if (border != null) setStroke(dp(1), border)
    }

fun Context.label(
    value: String,
    size: Float,
    tint: Int = color(R.color.primary_text),
    medium: Boolean = false
): TextView = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(tint)
    if (medium) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    includeFontPadding = false
    gravity = Gravity.CENTER_VERTICAL
    ellipsize = TextUtils.TruncateAt.END
}

fun Context.row(): LinearLayout = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
fun Context.column(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

fun View.pad(x: Int, y: Int = 0) {
    setPadding(context.dp(x), context.dp(y), context.dp(x), context.dp(y))
}

/**
 * Non-negative sizes are dp and get converted, while negative values such as MATCH (-1) and WRAP
 * (-2) are kept as they are, so lp(MATCH, 48) gives full width and 48dp height.
 */
fun Context.lp(w: Int, h: Int, weight: Float = 0f): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
        if (w >= 0) dp(w) else w,
        if (h >= 0) dp(h) else h,
        weight
    )

/**
 * Follows the same size rule as lp, plus a gravity for placement inside a FrameLayout.
 */
fun Context.frame(w: Int, h: Int, gravity: Int): FrameLayout.LayoutParams =
    FrameLayout.LayoutParams(if (w >= 0) dp(w) else w, if (h >= 0) dp(h) else h, gravity)

fun View.tap(block: () -> Unit) {
    // Clips drawing to the outline of the background, so the ripple keeps the rounded shape, such
    // as the one iconButton sets.
    clipToOutline = true
    foreground = RippleDrawable(ColorStateList.valueOf(0x29008080), null, ColorDrawable(Color.WHITE))
    isFocusable = true
    setOnClickListener { block() }
}

fun Context.icon(id: Int, tint: Int): ImageView = ImageView(this).apply {
    setImageResource(id)
    setColorFilter(tint)
    // The image is decorative and hidden from accessibility services; iconButton sets a
    // contentDescription instead.
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

fun Context.iconButton(id: Int, description: String, tint: Int, action: () -> Unit): ImageButton =
    ImageButton(this).apply {
        setImageResource(id)
        setColorFilter(tint)
        contentDescription = description
        // The transparent, rounded background supplies the outline that tap clips its ripple to.
        background = shape(Color.TRANSPARENT, 24)
        scaleType = ImageView.ScaleType.CENTER
        tap(action)
    }
