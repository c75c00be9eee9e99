/*
 * Draws a success animation: a ring swept clockwise from the top, then a check stroke that grows
 * along a three-point path. onSizeChanged derives the stroke width, ring bounds and check path
 * from the view size and caches the path's length. start drives one shared progress value from 0
 * to 1 over 650 ms, and onDraw maps that value to the ring's sweep angle and the visible length of
 * the check, with the two phases overlapping between 0.5 and 0.55.
 */
package com.jalrano.m3.pay.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.jalrano.m0.R

/**
 * 成功状态的勾选动画：绿色细圆环描边（顺时针扫出）→ 对勾笔画生长。
 */
class CheckmarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = ContextCompat.getColor(context, R.color.pay_green)
    }

    private val circleRect = RectF()
    private val checkPath = Path()
    private val checkSegment = Path()
    private val checkMeasure = PathMeasure()
    private var checkLength = 0f

    private var progress = 0f
    private var animator: ValueAnimator? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The stroke is one fourteenth of the width, so a 140 px view gets a 10 px stroke.
        val stroke = w / 14f
        paint.strokeWidth = stroke
        // Strokes are centred on the arc, so insetting by half the stroke plus 1 px keeps the
        // whole ring inside the view bounds.
        val inset = stroke / 2f + 1f
        circleRect.set(inset, inset, w - inset, h - inset)

        checkPath.reset()
        // Points are fractions of width and height, so the check scales with the view.
        checkPath.moveTo(w * 0.28f, h * 0.53f)
        checkPath.lineTo(w * 0.445f, h * 0.70f)
        checkPath.lineTo(w * 0.73f, h * 0.36f)
        checkMeasure.setPath(checkPath, false)
        // Stays 0 until the first size change, and onDraw skips the check while it is 0.
        checkLength = checkMeasure.length
    }

    /** progress 0→0.55 画圆环，0.5→1 画对勾（与圆环基本重叠衔接）。 */
    fun start(onEnd: () -> Unit = {}) {
        // Cancelling an animator also fires its onAnimationEnd, so the previous onEnd still runs.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 650
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = onEnd()
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For example, progress 0.275 gives circleT 0.5, a 180° sweep from the top at -90°.
        val circleT = (progress / 0.55f).coerceAtMost(1f)
        if (circleT > 0f) {
            canvas.drawArc(circleRect, -90f, 360f * circleT, false, paint)
        }
        // Progress 0.75 gives checkT 0.5, half the check's length; below 0.5 it clamps to 0.
        val checkT = ((progress - 0.5f) / 0.5f).coerceIn(0f, 1f)
        if (checkT > 0f && checkLength > 0f) {
            checkSegment.reset()
            // Passing true starts the segment with a moveTo at its first point.
            checkMeasure.getSegment(0f, checkLength * checkT, checkSegment, true)
            canvas.drawPath(checkSegment, paint)
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }
}
