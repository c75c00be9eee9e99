/*
 * A pay button that stacks a centred bold white label and a hidden white spinner in a FrameLayout.
 * idleText holds the text to show when not loading, so setText during loading is kept until
 * stopLoading restores it. startLoading blanks the label, shows the spinner and disables the
 * button, and stopLoading reverses these steps. Clicks pass through setOnPayClickListener, which
 * drops any click within 600 ms of the last accepted one.
 */
package com.jalrano.m3.pay.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.jalrano.m0.R

/**
 * 支付按钮：白色粗体文字；loading 时文字替换为白色旋转指示。
 *
 * 点击防抖：600ms 内的重复点击直接丢弃。
 */
class PayButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val label = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    private val spinner = ProgressBar(context).apply {
        indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        visibility = View.GONE
        layoutParams = LayoutParams(dp(24), dp(24), Gravity.CENTER)
    }

    /**
     * Default text, replaced by the payText attribute or by setText.
     */
    private var idleText: CharSequence = "确认支付"
    private var lastClickAt = 0L

    init {
        background = context.getDrawable(R.drawable.bg_pay_button)
        // Removes the default press animation on state changes.
        stateListAnimator = null
        isClickable = true
        isFocusable = true
        addView(label)
        addView(spinner)
        attrs?.let {
            val arr = context.obtainStyledAttributes(it, R.styleable.PayButton)
            arr.getString(R.styleable.PayButton_payText)?.let { text -> idleText = text }
            arr.recycle()
        }
        label.text = idleText
        // The 48dp minimum height applies only when no layout params are set at this point.
        if (layoutParams == null) minimumHeight = dp(48)
    }

    /** 防抖包装的点击回调：600ms 内只响应第一次。 */
    fun setOnPayClickListener(action: () -> Unit) {
        setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // With the last accepted click at 10,000 ms, a tap at 10,400 is dropped and a tap at
            // 10,600 runs; elapsedRealtime ignores wall-clock changes.
            if (now - lastClickAt < 600) return@setOnClickListener
            lastClickAt = now
            action()
        }
    }

    fun setText(text: CharSequence) {
        idleText = text
        // A visible spinner means loading, so the label keeps its blank text.
        if (spinner.visibility != VISIBLE) label.text = text
    }

    fun startLoading() {
        // A disabled view does not perform clicks, which blocks repeat payments during loading.
        isEnabled = false
        label.text = ""
        spinner.visibility = VISIBLE
    }

    fun stopLoading() {
        spinner.visibility = GONE
        label.text = idleText
        isEnabled = true
    }

    /**
     * Truncates, so 24dp at density 2.625 gives 63 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
