/*
 * A full-screen overlay that offers the purchase of one filter or of all filters. show() fades in
 * a dimming mask, scales in a card, decodes two preview bitmaps in a background coroutine for the
 * render layout, and fills the button labels from Filter.skuLabels(). hide() reverses the
 * animation and, after 500 ms, removes the view and drops the bitmaps. Neither call acts while an
 * animation is running, and a mask tap only hides once show has finished. The buttons report
 * through callbacks registered by the two setters.
 */
package fr.ralvonix.looq.ui.view

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import fr.ralvonix.looq.R
import fr.ralvonix.looq.model.Filter
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class InAppLayout : FrameLayout {

    /**
     * Set true only at the end of show's 600 ms wait, so a mask tap during the fade-in is ignored.
     */
    private var shown: Boolean = false
    /**
     * Re-entry guard for show and hide, cleared by their UI coroutines when the animation time has
     * passed.
     */
    private var animating: Boolean = false
    /**
     * Filter from the last show call; the buy-one button does nothing while this is null.
     */
    private var selectedFilter: Filter? = null

    private lateinit var maskView: View
    private lateinit var cardView: CardView
    private lateinit var buyOneButton: Button
    private lateinit var buyAllButton: Button
    private lateinit var renderLayout: InAppRenderLayout

    private var allFiltersListener: (() -> Unit)? = null
    private var oneFilterListener: ((Filter) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    /**
     * Every constructor calls this. It inflates the layout into this view and sets the starting
     * values the show animations run from: transparent mask, transparent card at 0.8 scale, and
     * the whole view gone.
     */
    private fun initViews() {
        inflate(context, R.layout.layout_in_app, this)

        maskView = findViewById(R.id.mask)
        cardView = findViewById(R.id.cardView)
        buyOneButton = findViewById(R.id.buyOne)
        buyAllButton = findViewById(R.id.buyAll)
        renderLayout = findViewById(R.id.renderLayout)

        maskView.setOnClickListener {
            if (shown) hide()
        }
        cardView.setOnClickListener(NoOpClickListener)
        buyOneButton.setOnClickListener { selectedFilter?.let { oneFilterListener?.invoke(it) } }
        buyAllButton.setOnClickListener { allFiltersListener?.invoke() }

        maskView.alpha = 0f
        cardView.alpha = 0f
        cardView.scaleX = 0.8f
        cardView.scaleY = 0.8f
        visibility = View.GONE
    }

    fun setOnClickOnOneFilterListener(listener: (Filter) -> Unit) {
        oneFilterListener = listener
    }

    fun setOnClickOnAllFilterListener(listener: () -> Unit) {
        allFiltersListener = listener
    }

    fun show(filter: Filter) {
        if (animating) return
        animating = true

        selectedFilter = filter

        // The mask runs from 200 to 500 ms and the card from 300 to 600 ms, so the card finishes
        // last.
        maskView.animate().alpha(1f).setDuration(300).setStartDelay(200).setInterpolator(FastOutSlowInInterpolator()).start()
        cardView.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(300).setDuration(300).setInterpolator(OvershootInterpolator()).start()

        launch(UI) {
            visibility = View.VISIBLE

            // 600 ms equals the card's 300 ms delay plus 300 ms duration.
            delay(600)

            animating = false
            shown = true
        }

        // Decode the preview bitmaps off the UI thread, then hand them to the render layout
        launch {
            val originalBitmap = BitmapFactory.decodeResource(context.resources, filter.getPremiumOriginalDrawableId(context))
            val transformedBitmap = BitmapFactory.decodeResource(context.resources, filter.getPremiumDrawableId(context))

            launch(UI) {
                renderLayout.apply {
                    this.originalBitmap = originalBitmap
                    this.transformedBitmap = transformedBitmap
                    currentState = 11
                    currentAlpha = 1F
                    animateSlide(0.5F)
                }
            }
        }

        // The label suffix is " (label)" when the filter's sku has an entry in skuLabels, and
        // empty otherwise.
        buyOneButton.text = context.getString(R.string.buy_one_filter, if (Filter.skuLabels().contains(filter.sku)) " (${Filter.skuLabels()[filter.sku]})" else "")
        // Same rule, keyed on the fixed all-filters sku.
        buyAllButton.text = context.getString(R.string.buy_all_filters, if (Filter.skuLabels().contains("fr.ralvonix.looq.premium")) " (${Filter.skuLabels()["fr.ralvonix.looq.premium"]})" else "")
    }

    fun hide() {
        if (animating) return
        animating = true

        maskView.animate().alpha(0f).setDuration(300).setStartDelay(100).setInterpolator(FastOutSlowInInterpolator()).start()


        // Forces the card to full size before it shrinks to 0.8.
        cardView.scaleX = 1.0F
        cardView.scaleY = 1.0F
        cardView.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setStartDelay(150).setDuration(300).setInterpolator(FastOutSlowInInterpolator()).start()

        launch(UI) {
            // 500 ms outlasts both animations: the mask ends at 400 ms and the card at 450 ms.
            delay(500)

            visibility = View.GONE

            animating = false
            shown = false

            // The bitmaps are dropped once the overlay is gone; the next show decodes them again.
            renderLayout.apply {
                originalBitmap = null
                transformedBitmap = null
            }
        }
    }

   private object NoOpClickListener : View.OnClickListener {
        // Swallows clicks on the card so they don't reach the mask behind it
        override fun onClick(v: View?) {
        }
    }

}
