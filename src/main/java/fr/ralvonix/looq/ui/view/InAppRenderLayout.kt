/*
 * Shows an original image under a transformed one and lets a horizontal drag wipe part of the
 * transformed layer away, so that the two can be compared side by side. Every redraw in
 * renderSlide copies transformedBitmap into a fresh bitmap and clears a rectangle from it. The
 * position of that cleared strip is set by a ratio from 0 to 2. onTouch turns finger movement into
 * a change of that ratio, relative to the ratio at the last commit. animateSlide plays the same
 * wipe automatically and blocks touches while it runs.
 */
package fr.ralvonix.looq.ui.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import fr.ralvonix.looq.R

class InAppRenderLayout : FrameLayout, View.OnTouchListener {

    constructor(context: Context) : super(context) {
        setupViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupViews()
    }
    private lateinit var originalImageView: ImageView
    private lateinit var transformedImageView: ImageView
    /**
     * Feeds the bottom view, which shows through wherever the top layer has been cleared.
     */
    var originalBitmap: Bitmap? = null
        set(value) {
            field = value
            originalImageView.setImageBitmap(value)
        }
    /**
     * Each new bitmap fades in from transparent to the currentAlpha property and replaces any cut
     * frame drawn earlier.
     */
    var transformedBitmap: Bitmap? = null
        set(value) {
            field = value
            transformedImageView.alpha = 0f
            transformedImageView.setImageBitmap(value)
            transformedImageView.animate().alpha(currentAlpha).start()
        }
    /**
     * Created on first render; with the CLEAR mode, the rectangle drawn with it erases pixels to
     * transparent instead of painting over them.
     */
    private var paint: Paint? = null
    private lateinit var stylizedBitmapCut: Bitmap

    // -1 until a gesture picks a side, then 1 (ratio between 0 and 1) or 2 (ratio between 1 and 2)
    var currentSlideState = -1
    /**
     * Drags render only while this is 11; any other value still consumes touches but draws
     * nothing.
     */
    var currentState = 10
    private var touchStartX = 0f
    private var animator = ValueAnimator()

    var currentAlpha = 1f

    private var isAnimating = false

    /**
     * Committed wipe position: at 1 the transformed image is whole, and at 0 or 2 it is fully
     * cleared, from the right or from the left.
     */
    var currentRatio = 1f
    /**
     * Last ratio rendered during a gesture; it becomes currentRatio on release, or when the
     * animation ends.
     */
    private var savedRatio = currentRatio


    /**
     * Renders currentRatio plus delta and returns the ratio actually drawn. The result is clamped
     * to the half, 0..1 or 1..2, that was picked for the current gesture.
     */
    private fun renderSlide(delta: Float, x: Float): Float {
        val bitmap = transformedBitmap ?: return 0f
        if (paint == null) {
            paint = Paint()
            paint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        stylizedBitmapCut = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // Picks the half once per gesture. At exactly 1, the drag direction decides; a zero delta
        // there leaves -1, so the else branch redraws currentRatio unchanged.
        if (currentSlideState == -1) {
            if (currentRatio < 1f) {
                currentSlideState = 1
            } else if (delta < 0f && currentRatio == 1f) {
                currentSlideState = 1
            } else if (currentRatio > 1f || delta > 0f && currentRatio == 1f) {
                currentSlideState = 2
            }
        }

        val renderRatio: Float
        when (currentSlideState) {
            1 -> {
                // On reaching a bound, the bound is committed and the start point moves to the
                // finger, so later deltas count from the bound and not from the first touch.
                if (delta > 0f && currentRatio + delta >= 1f) {
                    currentRatio = 1f
                    touchStartX = x
                    renderRatio = 1f
                } else if (delta < 0f && currentRatio + delta <= 0f) {
                    currentRatio = 0f
                    touchStartX = x
                    renderRatio = 0f
                } else {
                    renderRatio = currentRatio + delta
                }
            }
            2 -> {
                if (delta > 0f && currentRatio + delta >= 2f) {
                    currentRatio = 2f
                    touchStartX = x
                    renderRatio = 2f
                } else if (delta < 0f && currentRatio + delta <= 1f) {
                    currentRatio = 1f
                    touchStartX = x
                    renderRatio = 1f
                } else {
                    renderRatio = currentRatio + delta
                }
            }
            else -> renderRatio = currentRatio
        }
        val canvas = Canvas(stylizedBitmapCut)
        canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))

        // Example on a 400 px bitmap: ratio 0.25 clears x 100..400, leaving transformed pixels on
        // the left only; 1.5 clears x 0..200; 1 clears an empty rect.
        canvas.drawRect(if (renderRatio > 1f) 0f else bitmap.width * renderRatio,
            0f,
            if (renderRatio > 1f) bitmap.width * (renderRatio - 1) else bitmap.width.toFloat(),
            bitmap.height.toFloat(),
            paint)
        transformedImageView.setImageBitmap(stylizedBitmapCut)
        transformedImageView.visibility = View.VISIBLE
        return renderRatio

    }

    private fun setupViews() {
        inflate(context, R.layout.layout_in_app_render_view, this)
        originalImageView = findViewById(R.id.originalImageView)
        transformedImageView = findViewById(R.id.transformedImageView)
        setOnTouchListener(this)
    }

    fun animateSlide(currentAlpha: Float, renderAlpha: Boolean = false) {
        currentSlideState = 2
        touchStartX = 0f
        currentRatio = 1f
        // From 1 in state 2, a delta of 1 clamps, so this sets currentRatio to 2 and draws the
        // transformed layer fully cleared.
        savedRatio = renderSlide(1f, 0f)
        currentRatio = savedRatio
        animator.cancel()
        // Here currentAlpha is the parameter, which hides the property. For example, 0.5 animates
        // the delta from 0 to -0.5, sliding from 2 to 1.5 after a 1 s delay.
        animator = ValueAnimator.ofFloat(0f, -currentAlpha)
        animator.interpolator = FastOutSlowInInterpolator()
        animator.startDelay = 1000
        animator.duration = 500
        animator.addUpdateListener {
            val ratio = it.animatedValue as Float
            val newRatio = renderSlide(ratio, 0f)
            // The final frame reaches the end value, so this commits the ratio and unblocks
            // touches.
            if (ratio <= -currentAlpha) {
                animator.cancel()
                savedRatio = newRatio
                currentRatio = newRatio
                // Places the start point as if a finger had dragged from x = 0 by this fraction of
                // the width, which is where the ratio came to rest.
                touchStartX = width * currentAlpha
                isAnimating = false
            }
        }
        animator.start()
        isAnimating = true

    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        // Touches are swallowed while the animation runs, so they cannot fight over currentRatio.
        if (isAnimating) return true
        motionEvent?.let {
            if (transformedBitmap != null) {
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    touchStartX = motionEvent.x
                    savedRatio = currentRatio
                }
                if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                    if (currentState == 11) {
                        // Commits the dragged position, so the next gesture continues from it.
                        currentRatio = savedRatio
                    }
                    // Lets the next gesture choose its half again.
                    currentSlideState = -1
                }
                if (motionEvent.action == MotionEvent.ACTION_MOVE && currentState != -1) {
                    // Fraction of the width moved since the start point: 100 px right on a 400 px
                    // view gives 0.25.
                    val ratio = (motionEvent.x - touchStartX) / width

                    if (currentState == 11) {
                        savedRatio = renderSlide(ratio, motionEvent.x)
                    }
                }
            }
        }
        return true
    }

    companion object
}
