/*
 * Shows saved renders as pages in a ViewPager fed by RenderViewModel, with a blurred copy of the
 * current page's bitmap behind it that fades or cross-fades as pages change. Local broadcasts for
 * delete and update refresh the adapter or the current page, and scroll callbacks shrink the page
 * leaving view. Images from the inherited picker are saved as a new Render and opened. onCreate
 * must set the view model before the views, and the receiver registered there is unregistered in
 * onDestroy. backgroundDrawable remembers the last background so setBlurredBackground can choose
 * between a fade-in and a cross-fade.
 */
package fr.ralvonix.looq.ui.activity

import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.util.Pair
import android.support.v4.view.ViewPager
import android.transition.Transition
import android.transition.TransitionInflater
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import fr.ralvonix.looq.R
import fr.ralvonix.looq.common.BitmapUtils
import fr.ralvonix.looq.common.BlurTransformation
import fr.ralvonix.looq.common.ImagePickerActivity
import fr.ralvonix.looq.common.PreferenceStore
import fr.ralvonix.looq.common.TransitionAdapter
import fr.ralvonix.looq.common.dpToPx
import fr.ralvonix.looq.model.realm.Render
import fr.ralvonix.looq.ui.filter.RenderPagerAdapter
import fr.ralvonix.looq.ui.viewmodel.RenderViewModel
import java.io.File
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class HomeActivity : ImagePickerActivity() {

    private lateinit var renderViewModel: RenderViewModel
    private lateinit var rendersAdapter: RenderPagerAdapter

    /**
     * Last blurred drawable shown; null means nothing is shown, so the next setBlurredBackground
     * fades the view in from alpha 0 instead of cross-fading.
     */
    private var backgroundDrawable: Drawable? = null

    private lateinit var localBroadcastManager: LocalBroadcastManager
    private val renderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or action matches neither branch, because the nullable equals compares
            // null with the string and gives false.
            if (intent?.action.equals("intent_filter_delete")) {
                // Nothing happens if the view model holds no render list yet.
                renderViewModel.getRenders().value?.run {
                    rendersAdapter.setRenders(this)
                    // Set image background with current Fragment image if rendersAdapter is not empty
                    val fragment = rendersAdapter.getCachedFragment(viewPager.currentItem)
                    if (this.isNotEmpty() && fragment != null) {
                        setBlurredBackground(fragment.currentBitmap)
                    } else {
                        // Clearing this makes the next background fade in from zero rather than
                        // cross-fade from the image of a removed render.
                        backgroundDrawable = null
                        blurBackground.animate().alpha(0f).start()
                    }
                }

            }
            if (intent?.action.equals("intent_filter_update")) {
                // Only the page currently shown is refreshed; other cached pages keep their state.
                rendersAdapter.getCachedFragment(viewPager.currentItem)?.run {
                    refreshRender()
                    setBlurredBackground(currentBitmap)
                }

            }
        }
    }

    /**
     * Replaced in initViews with options that carry BlurTransformation, so loads in
     * setBlurredBackground after that are blurred.
     */
    private var glideOptions: RequestOptions = RequestOptions()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // initViewModel must run first: initViews reads renderViewModel, which is lateinit and only
        // set there.
        initViewModel()
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration made from onCreate through initViewModel.
        localBroadcastManager.unregisterReceiver(renderReceiver)
    }

    private fun initViewModel() {
        // Init ViewModel with Activity lifecycle
        localBroadcastManager = LocalBroadcastManager.getInstance(this@HomeActivity)
        renderViewModel = ViewModelProviders.of(this).get(RenderViewModel::class.java)
        // One filter matches both actions that renderReceiver handles.
        IntentFilter("intent_filter_delete").apply { addAction("intent_filter_update") }.run {
            localBroadcastManager.registerReceiver(renderReceiver, this)
        }
        addImage.setOnClickListener { showImageSourceDialog() }
    }

    private fun initViews() {
        glideOptions = glideOptions.transform(BlurTransformation(this@HomeActivity))

        // With clipping off, the 48dp side padding lets neighbouring pages show at the edges, 16dp
        // apart.
        viewPager.clipToPadding = false
        viewPager.setPadding((48).dpToPx(), 0, (48).dpToPx(), 0)
        viewPager.pageMargin = (16).dpToPx()

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // Leaves the selected page at full size and the next one at 0.9, the same state
            // onPageScrolled gives at offset 0.
            override fun onPageSelected(position: Int) {
                rendersAdapter.getCachedFragment(position)?.run {
                    setBlurredBackground(currentBitmap)
                    view?.scaleX = 1f
                    view?.scaleY = 1f
                }

                val nextPosition = position + 1
                val nextFragment = rendersAdapter.getCachedFragment(nextPosition)
                // The next page is scaled only if it exists and its fragment is cached.
                if (nextPosition < rendersAdapter.count && nextFragment != null) {
                    nextFragment.view?.run {
                        scaleX = 0.9f
                        scaleY = 0.9f
                    }
                }

            }

            // Pages scale between 0.9 and 1: at offset 0.5 both pages are at 0.95; near 1 the
            // current page nears 0.9 and the next one nears 1.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                rendersAdapter.getCachedFragment(position)?.run {
                    view?.scaleX = 1f - positionOffset/10f
                    view?.scaleY = 1f - positionOffset/10f
                }

                val nextPosition = position + 1
                val nextFragment = rendersAdapter.getCachedFragment(nextPosition)
                if (nextPosition < rendersAdapter.count && nextFragment != null) {
                    nextFragment.view?.run {
                        scaleX = 1f - (1f - positionOffset)/10f
                        scaleY = 1f - (1f - positionOffset)/10f
                    }
                }
            }
        })

        // Init Adapter
        renderViewModel.getRenders().value?.let {
            // rendersAdapter is assigned only here, and only if getRenders() already holds a
            // value; the page listener, the receiver and the reenter listener all read it.
            rendersAdapter = RenderPagerAdapter(supportFragmentManager, it)
            viewPager.adapter = rendersAdapter

            // Set Background from current Render
            if (it.isNotEmpty()) {
                // The first render's file is decoded off the main thread; after a 100 ms wait the
                // background is set from the UI context.
                launch {
                    val bitmapOptions = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                    val bitmap = BitmapFactory.decodeFile(it.first().getRenderFilePath(), bitmapOptions)
                    delay(100)
                    launch(UI) {
                        setBlurredBackground(bitmap)
                    }

                }
            }
        }

        val inflater = TransitionInflater.from(this)
        val transitionExit = inflater.inflateTransition(R.transition.activity_home_exit)
        window.sharedElementExitTransition = transitionExit
        val transitionReenter = inflater.inflateTransition(R.transition.activity_home_reenter)
        window.sharedElementReenterTransition = transitionReenter
        // When the shared-element reenter transition starts, the current page reloads its bitmap
        // and the background is rebuilt from it.
        window.sharedElementReenterTransition.addListener(object : TransitionAdapter() {
            override fun onTransitionStart(transition: Transition?) {
                rendersAdapter.getCachedFragment(viewPager.currentItem)?.apply {
                    reloadBitmap()
                    setBlurredBackground(currentBitmap)
                }
            }
        })

        // Show help layout if first launch of app
        if (PreferenceStore.instance.getPreferences(this).getBoolean("sp_first_launch", true)) {
            // The flag defaults to true, so the help shows until it is written as false just
            // below, and then never again.
            helpLayout.showHelp()
            PreferenceStore.instance.getPreferences(this@HomeActivity).edit().putBoolean("sp_first_launch", false).apply()
        }
    }

    fun setBlurredBackground(bitmap: Bitmap) {
        // Glide will not start a load for a destroyed activity, and broadcasts or coroutines can
        // still call this after onDestroy.
        if (isDestroyed) { return }
        Glide.with(this).load(bitmap).apply(glideOptions).into(object : SimpleTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: com.bumptech.glide.request.transition.Transition<in Drawable>?) {
                // The first image fades from alpha 0 to 1; later images cross-fade from the
                // previous drawable over 150 ms.
                if (backgroundDrawable == null) {
                    blurBackground.alpha = 0f
                    blurBackground.setImageDrawable(resource)
                    blurBackground.animate().alpha(1f).start()
                } else {
                    val trXFade = TransitionDrawable(arrayOf(backgroundDrawable, resource))
                    blurBackground.setImageDrawable(trXFade)
                    trXFade.startTransition(150)
                }

                // Kept so the next call cross-fades from this image.
                backgroundDrawable = resource
            }

        })
    }

    /**
     * Once the inherited billing setup is ready, product details are queried and then purchase
     * history.
     */
    override fun onBillingReady() {
        super.onBillingReady()
        querySkuDetails()
        queryPurchaseHistory()
    }

    fun openStylize(renderImage: View, render: Render) {
        val intent = Intent(this@HomeActivity, StylizeActivity::class.java)
        // The shared element is keyed by the view's own transitionName, which the started activity
        // has to match.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair<View, String>(renderImage, renderImage.transitionName))
        // StylizeActivity gets only the render id, under this key.
        intent.putExtra("intent_render_id", render.id)

        startActivity(intent, options.toBundle())
    }

    override fun onImageReady(file: File?, bitmap: Bitmap?) {
        super.onImageReady(file, bitmap)
        file?.let { f ->
            val bitmapOriginal = BitmapFactory.decodeFile(f.absolutePath)

            var render = Render()
            // The id is set before getOriginalFileName is called, so the saved file name is
            // requested after the render has its id.
            render.id = System.currentTimeMillis()

            BitmapUtils.saveBitmapAsync(this@HomeActivity, bitmapOriginal, render.getOriginalFileName(), {
                render.originalFilePath = it
                // If save returns a render, it replaces the local one for the rest of the
                // callback.
                renderViewModel.save(render)?.apply { render = this }

                // Adapter and pager changes are posted to the UI context.
                launch(UI) {
                    renderViewModel.getRenders().value?.run {
                        // Update adapter with new Render and open now this Render
                        rendersAdapter.setRenders(this)
                        // Jumps to the first page with animation; the fragment cached there is the
                        // one given a background and opened.
                        viewPager.setCurrentItem(0, true)

                        rendersAdapter.getCachedFragment(viewPager.currentItem)?.apply {
                            setBlurredBackground(currentBitmap)
                            // Waits 300 ms after starting the background load before the detail
                            // opens.
                            delay(300)
                            openRenderDetail()
                        }

                    }
                }
            })

        }
    }

    companion object {}
}
