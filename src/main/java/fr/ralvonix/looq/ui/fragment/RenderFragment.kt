/*
 * Shows the image of one stored render, looked up by the id that newInstance puts in the fragment
 * arguments. Once the view exists, initViewModel fetches the render through RenderViewModel and
 * loadBitmap decodes its file into currentBitmap, hands it to Glide and wires taps to the host's
 * stylize screen. reloadBitmap decodes the same path again and sets it directly on the view, while
 * refreshRender only replaces the render record. render must be set before openRenderDetail or
 * refreshRender is called, since both read it without a check.
 */
package fr.ralvonix.looq.ui.fragment

import android.arch.lifecycle.ViewModelProviders
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import fr.ralvonix.looq.R
import fr.ralvonix.looq.model.realm.Render
import fr.ralvonix.looq.ui.activity.HomeActivity
import fr.ralvonix.looq.ui.viewmodel.RenderViewModel
import kotlinx.android.synthetic.main.fragment_render.*

class RenderFragment : Fragment() {

    lateinit var currentBitmap : Bitmap
    private lateinit var renderViewModel : RenderViewModel
    lateinit var render : Render

    companion object {
        fun newInstance(render: Render): RenderFragment {
            val fragment = RenderFragment()

            val args = Bundle()
            args.putLong("render_id", render.id)
            fragment.arguments = args

            return fragment
        }
    }


    private fun initViewModel() {
        renderViewModel = ViewModelProviders.of(this).get(RenderViewModel::class.java)

        // A missing key yields 0, and null comes only when the fragment has no arguments at all.
        val renderId = arguments?.getLong("render_id", 0)

        if (renderId != null) {
            // When no render matches, render stays uninitialized and no image is loaded.
            renderViewModel.getRenderById(renderId)?.let {
                render = it
                loadBitmap()
            }
        }
    }

    private fun loadBitmap() {

        if (!::render.isInitialized) return

        // The options object is shared, so this config also applies to every later decode in
        // reloadBitmap.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        currentBitmap = BitmapFactory.decodeFile(render.renderFilePath, options)

        val context = activity

        // Loading and the tap handler only happen when the host is HomeActivity; any other host
        // shows an empty view.
        if (context is HomeActivity) {

            Glide.with(context)
                    .load(currentBitmap)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(renderImage)

            renderImage.setOnClickListener {
                context.openStylize(renderImage, render)
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(context).inflate(R.layout.fragment_render, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViewModel()
    }

    fun openRenderDetail() {

        val context = activity

        if (context is HomeActivity) {
            context.openStylize(renderImage, render)
        }
    }

    // Created with the fragment, so it exists before any decode runs.
    private val options = BitmapFactory.Options()

    fun reloadBitmap() {

        try {

            // With an empty path the method returns early and the previous bitmap stays on screen.
            if (render.renderFilePath.isEmpty()) {
                return
            }

            // The previous bitmap is not recycled: the image view, Glide and a pending background
            // blur may still hold it, and it stays current when the new decode fails.
            currentBitmap = BitmapFactory.decodeFile(render.renderFilePath, options)

            // Pins the view to its current measured size, centered; for a view measuring
            // 1080×1440, a new bitmap of any size is fitted inside 1080×1440 instead of resizing
            // the view.
            val lp = FrameLayout.LayoutParams(
                    renderImage.width,
                    renderImage.height)

            lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

            renderImage.layoutParams = lp
            renderImage.scaleType = ImageView.ScaleType.FIT_CENTER
            renderImage.setImageBitmap(currentBitmap)
        }
        catch (ex : Exception) {
            // Any failure, including an uninitialized render, is printed and swallowed, leaving
            // the old image shown.
            ex.printStackTrace()
        }

    }

    fun refreshRender() {
        // Only the record is replaced; call reloadBitmap afterwards to show a changed image file.
        renderViewModel.getRenderById(render.id)?.let {
            render = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
