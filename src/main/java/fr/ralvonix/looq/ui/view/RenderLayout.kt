/*
 * Shows an original image with a transformed overlay stacked above it, and lets a horizontal drag
 * change either the overlay's opacity or how much of the overlay is left visible. onTouch sends
 * drag distances to updateAlpha or updateRatio, commits the result on UP or CANCEL, and passes it
 * to the values listener. A long press fades the overlay out for as long as the finger stays down.
 * updateRatio writes the visible part of the overlay into stylizedBitmapCut, which
 * getCurrentBitmap and saveToFile then blend over the original at currentAlpha. The cut exists
 * only after transformedBitmap has been set, because that setter calls updateRatio.
 */
package fr.ralvonix.looq.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.graphics.Palette
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import fr.ralvonix.looq.R
import fr.ralvonix.looq.common.dpToPx
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class RenderLayout : FrameLayout, View.OnTouchListener {

    /**
     * Every constructor ends in initViews, so the child views and the touch listener are ready
     * once construction returns.
     */
    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    // 10: sliding changes the alpha, 11: sliding changes the ratio, -1: sliding disabled
    var currentState = 10
    /**
     * Base layer: saveToFile and getCurrentBitmap take their output size from this bitmap, and
     * produce nothing while it is null.
     */
    var originalBitmap: Bitmap? = null
        set(value) {
            field = value
            originalImageView.setImageBitmap(value)
        }

    /**
     * Copy of transformedBitmap with the hidden part cleared; updateRatio owns it and remakes it
     * whenever the transformed bitmap's size differs.
     */
    private var stylizedBitmapCut: Bitmap? = null
    /**
     * Fades the new overlay in from 0 to currentAlpha; updateRatio(0f, 0f) then rebuilds the cut
     * at the current ratio and displays the cut in place of the raw bitmap.
     */
    var transformedBitmap: Bitmap? = null
        set(value) {
            field = value
            transformedImageView.alpha = 0f
            transformedImageView.setImageBitmap(value)
            transformedImageView.animate()
                    .alpha(currentAlpha)
                    .start()
            updateRatio(0f, 0f)
        }

    /**
     * Moves since the last DOWN; after more than 4, the gesture counts as a drag, so the long
     * press is cancelled and the label may appear.
     */
    private var moveCount = 0
    private var valueLabelShown = false

    private var fading = false
    /**
     * Baseline for drag distance; the clamping branches move it to the finger so that reversing a
     * drag responds at once.
     */
    private var touchStartX = 0f
    private var valuesListener: ((Float, Float) -> Unit)? = null

    /**
     * currentAlpha stays in [0, 1] and currentRatio in [0, 2]; ratios up to 1 keep the left part
     * of the overlay, and ratios above 1 keep the right part.
     */
    var currentAlpha = 1f
    var currentRatio = 1f
    /**
     * Range chosen by the first move of a gesture (1 for [0, 1], 2 for [1, 2]), so one drag cannot
     * cross ratio 1; -1 means not chosen yet.
     */
    var currentSlideState = -1
    var enablePercentageDisplay = true

    var centerCrop = false
        set(value) {
            field = value
            originalImageView.scaleType = if (value) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            transformedImageView.scaleType = if (value) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        }

    private lateinit var originalImageView: ImageView
    private lateinit var transformedImageView: ImageView
    private lateinit var valueTextView: AppCompatTextView

    private lateinit var paint: Paint

    private val mainHandler = Handler()
    private val longPressRunnable = Runnable {
        fadeTransformed(true)
    }
    private val alphaAnimator = ValueAnimator()

    /**
     * Holds the latest ratio of the current gesture, which UP commits; a tap with no move
     * therefore commits the ratio unchanged.
     */
    private var ratioAtDown = 1f

    /**
     * With temporary set, createTempFile adds its own unique part to the name; otherwise the file
     * is directory/fileName.jpg and is overwritten.
     */
    fun saveToFile(fileName: String, directory: File, temporary: Boolean, includeBranding: Boolean): File {
        val outputFile = if (temporary)
            File.createTempFile(fileName, ".jpg", directory)
        else
            File(directory, "$fileName.jpg")

        // When originalBitmap is null nothing is written, yet the File is still returned.
        val saveStream = originalBitmap?.let { bitmap ->
            val outputBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
            val transformedPaint = Paint(Paint.FILTER_BITMAP_FLAG)
            // Example: currentAlpha 0.5 gives paint alpha round(127.5) = 128.
            transformedPaint.alpha = Math.round(currentAlpha * 255)
            transformedPaint.isAntiAlias = true
            // The cut is drawn at the origin without scaling, in the transformed bitmap's own
            // pixel size.
            if (stylizedBitmapCut != null && transformedBitmap != null) {
                canvas.drawBitmap(stylizedBitmapCut!!, 0f, 0f, transformedPaint)
            }
            // The watermark is built as an offscreen view and is drawn only when a cut exists.
            if (includeBranding && stylizedBitmapCut != null) {
                // Render watermark


                val rootLayout = LinearLayout(context)
                val textView = TextView(context).apply {
                    text = "LOOQ"
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    typeface = ResourcesCompat.getFont(context, R.font.zefani)
                    letterSpacing = 0.4f

                    setTextColor(Color.WHITE)
                    background = ContextCompat.getDrawable(context, R.drawable.rounded_dark_background)
                    setPadding(8.dpToPx(), 10.dpToPx(), 8.dpToPx(), 8.dpToPx())

                }

                // The badge takes the dark vibrant colour, falls back to dark muted, and keeps the
                // drawable's own colour when neither swatch exists; the cast needs the background
                // to be a GradientDrawable.
                val palette = Palette.from(stylizedBitmapCut!!).generate()
                palette.darkVibrantSwatch?.let { swatch ->
                    (textView.background as GradientDrawable).setColor(swatch.rgb)
                } ?: palette.darkMutedSwatch?.let { swatch ->
                    (textView.background as GradientDrawable).setColor(swatch.rgb)
                }
                rootLayout.addView(textView)
                rootLayout.measure(canvas.width, canvas.height)
                rootLayout.layout(0, 0, canvas.width, canvas.height)

                // Moves the origin so that the text's measured box ends flush with the
                // bottom-right corner of the image.
                canvas.translate(canvas.width - 1f*textView.measuredWidth, canvas.height - 1f*textView.measuredHeight)
                rootLayout.draw(canvas)
            }

            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(outputFile.absolutePath)
                // JPEG at quality 100; failures are only printed, so the returned file may be
                // empty or partial.
                outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        return outputFile
    }

    /**
     * Same composite as saveToFile, without the watermark, into a new ARGB_8888 bitmap; returns
     * null when there is no original.
     */
    fun getCurrentBitmap(): Bitmap? {
        return originalBitmap?.let { bitmap ->
            val mutableBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(mutableBitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))

            mutableBitmap?.let {
                val transformedPaint = Paint(Paint.FILTER_BITMAP_FLAG)
                transformedPaint.alpha = Math.round(currentAlpha * 255)
                transformedPaint.isAntiAlias = true
                if (stylizedBitmapCut != null && transformedBitmap != null) {
                    canvas.drawBitmap(stylizedBitmapCut!!, 0f, 0f, transformedPaint)
                }
            }
            mutableBitmap
        }
    }

    @SuppressLint("ClickableViewAccessibility", "DrawAllocation")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Events are consumed even when ignored, so nothing under this view receives the gesture.
        if (event == null || transformedBitmap == null) {
            return true
        }


        if (event.action == MotionEvent.ACTION_DOWN) {
            // If there are no more than 4 moves before the long-press timeout, longPressRunnable
            // starts the fade preview.
            handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
            touchStartX = event.x
            ratioAtDown = currentRatio
            moveCount = 0
        }
        if (event.action == MotionEvent.ACTION_MOVE) {
            moveCount ++
        }

        // During a long-press preview, moves are swallowed and UP or CANCEL restores the overlay
        // without committing values or notifying the listener.
        if (fading && (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)) {
            if (fading && event.action != MotionEvent.ACTION_MOVE) {
                handler.removeCallbacks(longPressRunnable)
                fadeTransformed(false)
            }
            return true
        }

        // Commits the values: in alpha mode the view's current alpha becomes currentAlpha, and in
        // ratio mode the last dragged ratio becomes currentRatio.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(longPressRunnable)
            if (currentState == 10) {
                currentAlpha = transformedImageView.alpha
            } else if (currentState == 11) {
                currentRatio = ratioAtDown
            }

            // Resetting this lets the next gesture pick its range again from the ratio just
            // committed.
            currentSlideState = -1
            if (!fading) {
                valuesListener?.invoke(currentAlpha, currentRatio)
            }


            // The percentage label fades out 300 ms after release, over a further 300 ms.
            if (valueLabelShown) {
                valueTextView.animate().cancel()
                valueTextView.animate()
                        .alpha(0f)
                        .setStartDelay(300)
                        .setDuration(300)
                        .start()
                valueLabelShown = false
            }
        }

        if (event.action == MotionEvent.ACTION_MOVE && currentState != -1) {
            if (moveCount > 4) {
                handler.removeCallbacks(longPressRunnable)
            }
            // Drag is scaled by 1.2 relative to the view width: on a 1000 px wide view, 250 px to
            // the right gives diff 0.3.
            val diff = (event.x - touchStartX) * 1.2f / width
            // Ratio mode saves each result in ratioAtDown, so UP commits exactly what is on
            // screen.
            var currentValue = if (currentState == 10) {
                updateAlpha(diff, event.x)
            } else if (currentState == 11) {
                (updateRatio(diff, event.x)).also { ratioAtDown = it }
            } else {
                0f
            }
            if (!valueLabelShown && moveCount > 4 && enablePercentageDisplay) {
                valueLabelShown = true
                valueTextView.animate().cancel()
                valueTextView.animate()
                        .alpha(1f)
                        .setStartDelay(0)
                        .setDuration(300)
                        .start()
            }

            // Ratios above 1 are shown mirrored, so the label stays between 0 and 100
            if (currentValue > 1f) {
                currentValue = 2 - currentValue
            }
            // Example: a ratio of 1.4 shows as 2 - 1.4 = 0.6, i.e. 60, which is the fraction of
            // the overlay still visible.
            val displayValue = Math.round(currentValue * 100)

            valueTextView.text = resources.getString(R.string.percentage_placeholder, displayValue)
        }

        return true
    }

    /**
     * Draws straight onto transformedBitmap, which must therefore be mutable, and shows that
     * bitmap rather than the cut; the cleared pixels stay, so later cuts copy them.
     */
    fun setCustomRatio(customRatio: Float) {
        transformedBitmap?.let { bitmap ->
            if (!::paint.isInitialized) {
                paint = Paint()
                paint.isAntiAlias = true
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }

            val canvas = Canvas(bitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))

            val path = Path()
            // Clears everything to the right of a slanted line; for example customRatio 0.1 on a
            // width of 1000 runs the line from x 600 at the top to x 400 at the bottom.
            path.moveTo(bitmap.width * (0.5f + customRatio), 0f)
            path.lineTo(1f*bitmap.width, 0f)
            path.lineTo(1f*bitmap.width, 1f*bitmap.height)
            path.lineTo(bitmap.width * (0.5f - customRatio), 1f*bitmap.height)
            path.close()
            canvas.drawPath(path, paint)

            transformedImageView.setImageBitmap(transformedBitmap)
            transformedImageView.visibility = View.VISIBLE
        }
    }

    fun setValuesListener(valuesListener: (Float, Float) -> Unit) {
        this.valuesListener = valuesListener
    }

    /**
     * The result is currentAlpha plus diff, and currentAlpha itself changes only when clamped;
     * example: alpha 0.8 with diff 0.3 clamps to 1 and resets the baseline, so a 100 px move back
     * on a 1000 px view gives 0.88.
     */
    private fun updateAlpha(diff: Float, touchX: Float): Float {
        val newAlpha = when {
            diff > 0 && currentAlpha + diff >= 1f -> {
                currentAlpha = 1f
                touchStartX = touchX
                1f
            }
            diff < 0 && currentAlpha + diff <= 0 -> {
                currentAlpha = 0f
                touchStartX = touchX
                0f
            }
            else -> currentAlpha + diff
        }
        transformedImageView.alpha = newAlpha
        return newAlpha
    }

    /**
     * Returns the dragged ratio and redraws the cut, but commits to currentRatio only at a clamp
     * edge; with no transformed bitmap it returns 0 and changes nothing.
     */
    private fun updateRatio(diff: Float, touchX: Float): Float {
        if (transformedBitmap == null) {
            return 0f
        }
        // Shared with setCustomRatio: the CLEAR mode makes transparent whatever is drawn with this
        // paint.
        if (!::paint.isInitialized) {
            paint = Paint()
            paint.isAntiAlias = true
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        // The cut is sized to the transformed bitmap, and made again when a new one differs in size.
        if (stylizedBitmapCut?.width != transformedBitmap!!.width || stylizedBitmapCut?.height != transformedBitmap!!.height) {
            stylizedBitmapCut = Bitmap.createBitmap(transformedBitmap!!.width, transformedBitmap!!.height, Bitmap.Config.ARGB_8888)
        }
        // At exactly 1, the sign of diff chooses the range; a diff of 0 at ratio 1, as in the
        // transformedBitmap setter, leaves the state at -1 and keeps the current ratio.
        if (currentSlideState == -1) {
            if (currentRatio < 1) {
                currentSlideState = 1
            } else {
                if (diff < 0 && currentRatio == 1f) {
                    currentSlideState = 1
                } else if (currentRatio > 1 || (diff > 0 && currentRatio == 1f)) {
                    currentSlideState = 2
                }
            }
        }
        val newRatio = when (currentSlideState) {
            1 -> {
                when {
                    diff > 0 && currentRatio + diff >= 1f -> {
                        currentRatio = 1f
                        touchStartX = touchX
                        1f
                    }
                    diff < 0 && currentRatio + diff <= 0 -> {
                        currentRatio = 0f
                        touchStartX = touchX
                        0f
                    }
                    else -> currentRatio + diff
                }
            }
            2 -> {
                when {
                    diff > 0 && currentRatio + diff >= 2f -> {
                        currentRatio = 2f
                        touchStartX = touchX
                        2f
                    }
                    diff < 0 && currentRatio + diff <= 1 -> {
                        currentRatio = 1f
                        touchStartX = touchX
                        1f
                    }
                    else -> currentRatio + diff
                }
            }
            else -> currentRatio
        }
        Log.d("Looq", "updateRatio: $diff $currentRatio $newRatio $currentSlideState")

        transformedBitmap?.let { bitmap ->
            val canvas = Canvas(stylizedBitmapCut!!)
            canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))

            // Example on a 1000 px overlay: ratio 1.4 clears x 0 to 400 and keeps the right 600
            // px, while ratio 0.3 clears x 300 to 1000 and keeps the left 300 px; ratio 1 clears
            // nothing.
            if (newRatio > 1f) {

                canvas.drawRect(0f, 0f, (newRatio - 1f )* bitmap.width, 1f*bitmap.height, paint)
            } else {
                canvas.drawRect(newRatio * bitmap.width, 0f, 1f*bitmap.width, 1f*bitmap.height, paint)
            }

            transformedImageView.setImageBitmap(stylizedBitmapCut)
            transformedImageView.visibility = View.VISIBLE
        }

        return newRatio
    }

    /**
     * The inflated layout must contain the three ids looked up here, otherwise the lateinit views
     * stay unset.
     */
    private fun initViews() {
        View.inflate(context, R.layout.layout_render_view, this)
        originalImageView = findViewById(R.id.originalImageView)
        transformedImageView = findViewById(R.id.transformedImageView)
        valueTextView = findViewById(R.id.valueTextView)
        setOnTouchListener(this)
    }

    /**
     * Ending the preview animates back to the committed currentAlpha, not to any value from the
     * gesture.
     */
    private fun fadeTransformed(fading: Boolean) {
        this.fading = fading
        if (fading) {
            transformedImageView.animate()
                    .alpha(0f)
                    .setStartDelay(0L)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
        } else {
            transformedImageView.animate()
                    .alpha(currentAlpha)
                    .setStartDelay(0)
                    .setDuration(300)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
        }
    }

    companion object
}
