/*
 * Shows a rating prompt: a card over a dimming mask that fades and scales in, and fades and
 * shrinks out. show and hide run view-property animations and change visibility through coroutines
 * on the UI dispatcher. hide delays GONE until its animations finish, and it keeps that job so
 * that a later show can cancel it. A tap on the mask or the no button only hides the prompt; the
 * yes button calls the registered listener first.
 */
package fr.ralvonix.looq.ui.view

import android.content.Context
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import fr.ralvonix.looq.R
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class RateLayout : FrameLayout {

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    private lateinit var mask: View
    private lateinit var cardView: CardView
    private lateinit var yesButton: Button
    private lateinit var noButton: Button
    /**
     * Called only from the yes button, and before hide.
     */
    private var onRateListener: (() -> Unit)? = null
    private var shown = false
    private var hideJob: Job? = null

    private fun initViews(context: Context) {
        inflate(context, R.layout.layout_rate, this)
        mask = findViewById(R.id.mask)
        cardView = findViewById(R.id.cardView)
        yesButton = findViewById(R.id.yes)
        noButton = findViewById(R.id.no)
        mask.setOnClickListener { hide() }
        // Consume clicks on the card so they don't reach the mask
        cardView.setOnClickListener { }
        yesButton.setOnClickListener {
            onRateListener?.invoke()
            hide()
        }
        noButton.setOnClickListener { hide() }
        // Starts in the same state that hide() animates to, so the first show() has something to
        // animate from.
        mask.alpha = 0f
        cardView.alpha = 0f
        cardView.scaleX = 0.8f
        cardView.scaleY = 0.8f
        visibility = View.GONE
    }

    fun show() {
        // A hide still waiting to remove the view must not remove this one.
        hideJob?.cancel()
        // The delays leave the prompt blank for 0.5 s; the card follows 100 ms after the mask.
        mask.animate()
            .alpha(1f)
            .setDuration(300)
            .setStartDelay(500)
            .setInterpolator(FastOutSlowInInterpolator())
            .start()
        cardView.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(600)
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()
        // Dispatched to the main thread, so the view becomes visible at once while the mask is
        // still transparent and waiting out its delay.
        launch(UI) {
            visibility = View.VISIBLE
            shown = true
        }
    }

    fun hide() {
        mask.animate()
            .alpha(0f)
            .setDuration(300)
            .setStartDelay(100)
            .setInterpolator(FastOutSlowInInterpolator())
            .start()
        // Snaps the scale to full size, so the shrink always starts from 1, even if the overshoot
        // of show() is still running.
        cardView.scaleX = 1f
        cardView.scaleY = 1f
        cardView.animate()
            .alpha(0f)
            .scaleX(0.8f)
            .scaleY(0.8f)
            .setStartDelay(150)
            .setDuration(300)
            .setInterpolator(FastOutSlowInInterpolator())
            .start()
        // 500 ms outlasts the slower exit animation (150 ms delay plus 300 ms), so GONE lands
        // after the fade ends.
        hideJob = launch(UI) {
            delay(500)
            visibility = View.GONE
            shown = false
        }
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnClickOnRateListener(valuesListener: () -> Unit) {
        onRateListener = valuesListener
    }

}
