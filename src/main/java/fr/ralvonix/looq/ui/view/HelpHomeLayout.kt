/*
 * Draws a help overlay made of a dimming mask and a card, which fade and scale in and out.
 * initViews inflates the layout and puts both children into the hidden state: transparent, card
 * shrunk to 0.8, whole layout gone. showHelp makes the layout visible at once and animates the
 * children in after a delay. hideHelp animates them out and sets the layout to gone once the
 * animations have ended. helpVisible is only written by these two methods.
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
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class HelpHomeLayout : FrameLayout {

    private lateinit var mask : View
    private lateinit var cardView : CardView
    private lateinit var nextButton : Button

    private var helpVisible = false

    constructor (context: Context) : super(context) { initViews() }
    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) { initViews() }
    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initViews() }

    private fun initViews() {
        inflate(context, R.layout.layout_help_home, this)

        mask = findViewById(R.id.mask)
        cardView = findViewById(R.id.cardView)
        nextButton = findViewById(R.id.next)

        // Tapping the dimmed area or the next button both dismiss the overlay.
        mask.setOnClickListener { hideHelp() }
        // Swallow clicks on the card so they don't reach the mask
        cardView.setOnClickListener { }
        nextButton.setOnClickListener { hideHelp() }

        // These values match the end state of hideHelp, so each showHelp animates from the same
        // starting point.
        mask.alpha = 0f
        cardView.alpha = 0f
        cardView.scaleX = 0.8f
        cardView.scaleY = 0.8f

        visibility = View.GONE
    }

    private fun hideHelp() {
        mask.animate()
                .alpha(0f)
                .setDuration(300)
                .setStartDelay(100)
                .setInterpolator(FastOutSlowInInterpolator())
                .start()

        // Snapping to full size first makes the card always shrink from 1 to 0.8, even if the show
        // animation had not finished.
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

        // The card animation ends at 150 + 300 = 450 ms and the mask at 100 + 300 = 400 ms, so
        // hiding at 500 ms comes after both.
        launch(UI) {
            delay(500)
            visibility = View.GONE
            helpVisible = false
        }
    }

    fun showHelp() {
        // The mask finishes at 800 + 300 = 1100 ms and the card at 900 + 300 = 1200 ms.
        mask.animate()
                .alpha(1f)
                .setDuration(300)
                .setStartDelay(800)
                .setInterpolator(FastOutSlowInInterpolator())
                .start()

        cardView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(900)
                .setDuration(300)
                .setInterpolator(OvershootInterpolator())
                .start()

        // The layout becomes visible but still transparent well before the delayed animations
        // begin, so a tap on the mask during that time already calls hideHelp.
        launch(UI) {
            visibility = View.VISIBLE
            helpVisible = true
        }
    }

}
