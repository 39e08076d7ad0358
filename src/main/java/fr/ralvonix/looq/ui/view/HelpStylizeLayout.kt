/*
 * Shows a six-step help overlay for the stylize screen. On show, a mask view and a card fade and
 * scale in, and the next and previous buttons move a step counter between 0 and 5. Each step
 * change calls updateStep, which highlights one of six icons by dimming the others to 0.3 alpha
 * and sets the help text and the next button's label. Pressing next on the last step calls hide,
 * which reverses the animations and sets the view to GONE once they have ended. The overlay starts
 * GONE and transparent, so show must be called to reveal it.
 */
package fr.ralvonix.looq.ui.view

import android.content.Context
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import fr.ralvonix.looq.R
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class HelpStylizeLayout : FrameLayout {


    // ==============================================================================
    // Fields

    private var visible = false

    /**
     * Current help step, kept within 0..5 by the button listeners; 0 highlights the delete icon
     * and 5 the share icon.
     */
    private var step = 0
    private lateinit var helpTextView: AppCompatTextView
    private lateinit var nextButton : Button
    private lateinit var previousButton : Button
    private lateinit var deleteImageView: ImageView
    private lateinit var definitionImageView: ImageView
    private lateinit var alphaImageView: ImageView
    private lateinit var compareImageView: ImageView
    private lateinit var downloadImageView: ImageView
    private lateinit var shareImageView: ImageView
    private lateinit var cardView: CardView
    private lateinit var maskView: View

    /**
     * Durations in milliseconds. EXPAND_DELAY is how long hide waits before removing the view, and
     * it is longer than hide's animations: the card starts at 150 and runs 300, so it ends at 450,
     * before 500.
     */
    companion object {
        private const val ANIMATION_DURATION = 300L
        private const val EXPAND_DELAY = 500L
    }
    // ==============================================================================
    // Constructor

    constructor(context: Context) : super(context) {

        // view
        initViews()
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {

        // view
        initViews()
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {

        // view
        initViews()
    }


    // ==============================================================================
    // Init

    private fun initViews() {
        // Layout
        inflate(context, R.layout.layout_help_stylize, this)

        // Each view used later is looked up once, right after inflation, so the lateinit fields
        // are set before any listener or show call reads them.
        maskView = findViewById(R.id.mask)
        cardView = findViewById(R.id.cardView)
        deleteImageView = findViewById(R.id.delete)
        definitionImageView = findViewById(R.id.definition)
        alphaImageView = findViewById(R.id.alpha)
        compareImageView = findViewById(R.id.compare)
        downloadImageView = findViewById(R.id.download)
        shareImageView = findViewById(R.id.share)
        helpTextView = findViewById(R.id.help)
        nextButton = findViewById(R.id.next)
        previousButton = findViewById(R.id.previous)

        // Steps back only when step is above zero, so step never drops below 0.
        previousButton.setOnClickListener {
            if (step > 0 && step >= 1) {
                step -= 1
                updateStep()
            }
        }
        // Advances up to step 5; a press on step 5 closes the overlay instead, which matches the
        // lets_start label that updateStep sets for that step.
        nextButton.setOnClickListener {
            if (step < 5) {
                step += 1
                updateStep()
            } else {
                hide()
            }
        }

        // Starts from the end state of the hide animation (transparent, card at 80 percent), so
        // show animates from here to full size.
        maskView.alpha = 0f
        cardView.alpha = 0f
        cardView.scaleX = 0.8f
        cardView.scaleY = 0.8f


        // Hide
        visibility = View.GONE

    }

    /**
     * Derives every step-dependent view from step alone, so it can run after any change. For
     * example, step 2 leaves only alphaImageView at full alpha, shows the previous button and sets
     * the alpha help text.
     */
    private fun updateStep() {
        previousButton.animate().alpha(if (step == 0) 0f else 1f)
        nextButton.text = context.getString(if (step == 5) R.string.lets_start else R.string.next)
        deleteImageView.animate().alpha(if (step == 0) 1f else 0.3f).start()
        definitionImageView.animate().alpha(if (step == 1) 1f else 0.3f).start()
        alphaImageView.animate().alpha(if (step == 2) 1f else 0.3f).start()
        compareImageView.animate().alpha(if (step == 3) 1f else 0.3f).start()
        downloadImageView.animate().alpha(if (step == 4) 1f else 0.3f).start()
        shareImageView.animate().alpha(if (step == 5) 1f else 0.3f).start()
        // The else branch returns without changing the text for any step outside 0..5.
        val textRefId = when (step) {
            0 -> R.string.help_stylize_delete
            1 -> R.string.help_stylize_definition
            2 -> R.string.help_stylize_alpha
            3 -> R.string.help_stylize_compare
            4 -> R.string.help_stylize_download
            5 -> R.string.help_stylize_share
            else -> return
        }
        helpTextView.text = context.getString(textRefId)
    }

    private fun hide() {
        maskView.animate().alpha(0f).setDuration(ANIMATION_DURATION).setStartDelay(100).setInterpolator(FastOutSlowInInterpolator()).start()
        // Card scale is set to 1 first so the shrink always runs from full size.
        cardView.scaleX = 1f
        cardView.scaleY = 1f
        cardView.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setStartDelay(150).setDuration(ANIMATION_DURATION).setInterpolator(FastOutSlowInInterpolator()).start()
        // Runs on the UI dispatcher, so the view becomes GONE on the main thread once the delay
        // has passed.
        launch(context = UI) {
            delay(EXPAND_DELAY)
            visibility = View.GONE
            visible = false
        }
    }

    /**
     * The mask fades in after 100 ms and the card after 200 ms, overshooting slightly as it scales
     * from 0.8 to 1.
     */
    fun show() {
        maskView.animate().alpha(1f).setDuration(ANIMATION_DURATION).setStartDelay(100).setInterpolator(FastOutSlowInInterpolator()).start()
        cardView.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(200).setDuration(ANIMATION_DURATION).setInterpolator(OvershootInterpolator()).start()
        // Visibility and the flag are set in a coroutine dispatched on the main thread.
        launch(context = UI) {
            visibility = View.VISIBLE
            visible = true
        }
    }

}
