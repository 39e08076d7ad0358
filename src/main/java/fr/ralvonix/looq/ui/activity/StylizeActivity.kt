/*
 * Shows one stored render, lets the user pick a filter for it, and runs a style transfer model on
 * the chosen slot. onCreate loads a detached render by id, draws its bitmaps into renderLayout and
 * wires the controls. A filter click goes through onFilterClicked, which either opens the purchase
 * dialog, clears the style, or calls applyFilter. applyFilter runs transferStyle off the main
 * thread, shows the result, then writes it to disk before updating the render. Every change ends
 * in saveRender, which stores the render and broadcasts an update.
 */
package fr.ralvonix.looq.ui.activity

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast
import fr.ralvonix.looq.R
import fr.ralvonix.looq.common.BillingActivity
import fr.ralvonix.looq.common.BitmapUtils
import fr.ralvonix.looq.common.PreferenceStore
import fr.ralvonix.looq.image.ImageMatrix
import fr.ralvonix.looq.model.Filter
import fr.ralvonix.looq.model.realm.Render
import fr.ralvonix.looq.ui.filter.FilterAdapter
import fr.ralvonix.looq.ui.viewmodel.RenderViewModel
import kotlinx.android.synthetic.main.activity_stylize.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.tensorflow.contrib.android.TensorFlowInferenceInterface

class StylizeActivity : BillingActivity() {

    private lateinit var renderViewModel: RenderViewModel
    private lateinit var localBroadcastManager: LocalBroadcastManager
    private lateinit var filterAdapter: FilterAdapter
    private lateinit var render: Render

    private var originalBitmap: Bitmap? = null
    // The styled filter shown, rendered again when the definition changes
    private var currentFilter: Filter? = null
    // The paid filter shown in the in-app dialog, applied once it is bought
    private var pendingFilter: Filter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stylize)
        localBroadcastManager = LocalBroadcastManager.getInstance(this@StylizeActivity)
        renderViewModel = ViewModelProviders.of(this).get(RenderViewModel::class.java)
        // A missing extra reads as id 0. When no render is found, the activity finishes and
        // onCreate returns before any view is set up.
        render = renderViewModel.getRenderById(intent.getLongExtra("intent_render_id", 0)) ?: run {
            finish()
            return
        }

        // Show the original picture, and its style when it has one
        originalBitmap = BitmapFactory.decodeFile(render.originalFilePath)
        renderLayout.currentAlpha = render.alpha
        renderLayout.currentRatio = render.ratio
        renderLayout.originalBitmap = originalBitmap
        if (render.transformedFilePath.length > 0) {
            renderLayout.transformedBitmap = BitmapFactory.decodeFile(render.transformedFilePath)
        }
        // Each change of alpha or ratio writes both values into the render and saves it at once.
        renderLayout.setValuesListener { alpha, ratio ->
            render.alpha = alpha
            render.ratio = ratio
            saveRender()
        }

        // The adapter receives the shared filter list, the original bitmap and the render's
        // filterId; each click comes back with the entry's position and the entry itself.
        filterAdapter = FilterAdapter(Filter.getAllFiltersLazy(), originalBitmap, render.filterId) { position, filter ->
            onFilterClicked(position, filter)
        }
        filterRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        filterRecyclerView.adapter = filterAdapter
        // The isOriginal check leaves currentFilter null for a render without a style, so
        // increaseDefinition then saves without rendering anything.
        currentFilter = Filter.getAllFiltersLazy().firstOrNull { !it.isOriginal && it.filterId == render.filterId }

        definitionButton.setImageResource(render.definitionResource)
        alphaButton.setOnClickListener { renderLayout.currentState = 10 }
        compareButton.setOnClickListener { renderLayout.currentState = 11 }
        definitionButton.setOnClickListener { increaseDefinition() }
        deleteButton.setOnClickListener { deleteRender() }
        downloadButton.setOnClickListener { downloadRender() }
        shareButton.setOnClickListener { shareRender() }

        inAppLayout.setOnClickOnOneFilterListener { purchase(it.sku) }
        inAppLayout.setOnClickOnAllFilterListener { purchase("fr.ralvonix.looq.premium") }
        rateLayout.setOnClickOnRateListener { openStore() }

        // Show help layout on the first Stylize only
        if (PreferenceStore.instance.getPreferences(this).getBoolean("sp_first_stylize", true)) {
            helpLayout.show()
            PreferenceStore.instance.getPreferences(this).edit().putBoolean("sp_first_stylize", false).apply()
        }
    }

    override fun onBillingReady() {
        super.onBillingReady()
        querySkuDetails()
    }

    /**
     * Whichever sku was bought, the pending filter is applied if there is one. Clearing
     * pendingFilter first keeps a second purchase callback from applying it again.
     */
    override fun onSkuPurchased(sku: String) {
        super.onSkuPurchased(sku)
        val filter = pendingFilter ?: return
        pendingFilter = null
        inAppLayout.hide()
        // Rebind so the premium badges go
        filterAdapter.notifyDataSetChanged()
        onFilterClicked(Filter.getAllFiltersLazy().indexOf(filter), filter)
    }

    private fun onFilterClicked(position: Int, filter: Filter) {
        // Availability is tested first, so a locked filter only opens the dialog and leaves the
        // current style and selection untouched.
        when {
            !filter.isAvailable(this) -> {
                pendingFilter = filter
                inAppLayout.show(filter)
            }
            filter.isOriginal -> {
                // The original entry removes the style
                currentFilter = null
                renderLayout.transformedBitmap = null
                render.transformedFilePath = ""
                render.filterId = filter.filterId
                saveRender()
                // The second argument is false here, with the filter id, because the change is
                // already stored. The styled branch passes true and null instead, until rendering
                // ends.
                filterAdapter.updateSelection(position, false, filter.filterId)
            }
            else -> {
                currentFilter = filter
                filterAdapter.updateSelection(position, true, null)
                applyFilter(position, filter)
            }
        }
    }

    private fun applyFilter(position: Int, filter: Filter) {
        val bitmap = originalBitmap ?: return
        // The size is read on the main thread before the coroutine starts, so a later change of
        // definition does not alter a render that is already running.
        val size = render.size
        launch {
            val transformedBitmap = transferStyle(bitmap, filter.order, size)
            launch(UI) {
                // Inference can outlast the activity; once the activity is destroyed, the result
                // is dropped and no view or record is touched.
                if (isDestroyed) return@launch
                renderLayout.transformedBitmap = transformedBitmap
                // The path and filterId are stored only in the callback, after the JPEG has been
                // written, so the saved render never names a file that is still being written.
                BitmapUtils.saveBitmapAsync(this@StylizeActivity, transformedBitmap, render.transformedFileName) {
                    render.transformedFilePath = it
                    render.filterId = filter.filterId
                    saveRender()
                }
                filterAdapter.updateSelection(position, false, filter.filterId)
            }
        }
    }

    // Paints the picture, drawn into a size x size square, with the style slot, then scales it back
    private fun transferStyle(bitmap: Bitmap, order: Int, size: Int): Bitmap {
        // The model works on a square input: the picture is drawn, with filtering, into a size x
        // size ARGB bitmap through the matrix that ImageMatrix builds from both sizes.
        val renderBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val transformMatrix = ImageMatrix.createTransformMatrix(bitmap.width, bitmap.height, size, size, 0, false)
        Canvas(renderBitmap).drawBitmap(bitmap, transformMatrix, Paint(Paint.FILTER_BITMAP_FLAG))

        // One int and three floats per pixel; for example, a size of 256 gives 65536 ints and
        // 196608 floats.
        val intValues = IntArray(size * size)
        val floatValues = FloatArray(size * size * 3)
        renderBitmap.getPixels(intValues, 0, size, 0, 0, size, size)
        for (i in intValues.indices) {
            // Each channel is shifted out and divided by 255, so the pixel 0xFF3366CC gives 0.2,
            // 0.4 and 0.8; alpha is dropped.
            floatValues[i * 3] = (intValues[i] shr 16 and 0xFF) / 255.0f
            floatValues[i * 3 + 1] = (intValues[i] shr 8 and 0xFF) / 255.0f
            floatValues[i * 3 + 2] = (intValues[i] and 0xFF) / 255.0f
        }
        // A one-hot vector of 24 entries: order 2 (Moss) sets index 2 to 1 and every other index
        // to 0. Order is never -1 here, because the original entry never reaches applyFilter.
        val styleValues = FloatArray(24) { if (it == order) 1f else 0f }

        // The graph is loaded from assets on each call and closed after the fetch, so no interface
        // outlives a single render.
        val inferenceInterface = TensorFlowInferenceInterface(assets, "file:///android_asset/filters_24.pb")
        // The input shape is 1 x size x size x 3, matching the row-major RGB layout filled above.
        inferenceInterface.feed("input", floatValues, 1, size.toLong(), size.toLong(), 3)
        inferenceInterface.feed("style_num", styleValues, 24)
        inferenceInterface.run(arrayOf("transformer/expand/conv3/conv/Sigmoid"))
        // floatValues is reused as the output buffer, which requires the output to have the same
        // size x size x 3 length.
        inferenceInterface.fetch("transformer/expand/conv3/conv/Sigmoid", floatValues)
        inferenceInterface.close()

        for (i in intValues.indices) {
            // -0x1000000 is 0xFF000000, an opaque alpha. The sigmoid keeps each channel between 0
            // and 1, so 0.5 becomes 127 after truncation and 1.0 becomes 255.
            intValues[i] = -0x1000000 or
                ((floatValues[i * 3] * 255).toInt() shl 16) or
                ((floatValues[i * 3 + 1] * 255).toInt() shl 8) or
                (floatValues[i * 3 + 2] * 255).toInt()
        }
        renderBitmap.setPixels(intValues, 0, size, 0, 0, size, size)
        return BitmapUtils.scaleBitmap(renderBitmap, bitmap.width, bitmap.height)
    }

    private fun increaseDefinition() {
        // Render picks the new size and message. If a style is shown, it is rendered again at that
        // size; otherwise only the render is saved.
        render.increaseDefinition()
        Toast.makeText(this, render.definitionMessage, Toast.LENGTH_SHORT).show()
        definitionButton.setImageResource(render.definitionResource)
        saveRender()
        currentFilter?.let {
            val position = Filter.getAllFiltersLazy().indexOf(it)
            filterAdapter.updateSelection(position, true, null)
            applyFilter(position, it)
        }
    }

    private fun deleteRender() {
        // The files are removed first, then the database record, then the delete broadcast that
        // lets the home pager drop the page before this activity closes.
        render.deleteAllFiles()
        renderViewModel.delete(render)
        localBroadcastManager.sendBroadcast(Intent("intent_filter_delete"))
        finish()
    }

    private fun downloadRender() {
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val file = renderLayout.saveToFile(render.exportedFileName.removeSuffix(".jpg"), directory, false, true)
        render.exportedFilePath = file.absolutePath
        saveRender()
        BitmapUtils.notifyMediaScanner(this, file.absolutePath)

        // Ask for a rating after the first download only
        if (PreferenceStore.instance.getPreferences(this).getBoolean("sp_first_download", true)) {
            rateLayout.show()
            PreferenceStore.instance.getPreferences(this).edit().putBoolean("sp_first_download", false).apply()
        }
    }

    private fun shareRender() {
        val file = renderLayout.saveToFile("looq_share", cacheDir, true, true)
        // The file is exposed through the FileProvider authority made of packageName plus
        // ".provider", and the read grant lets the chosen app open it.
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
    }

    private fun saveRender() {
        // When save returns null, the current copy is kept. The update broadcast follows every
        // save, and the home pager answers it by reloading its pages.
        renderViewModel.save(render)?.let { render = it }
        localBroadcastManager.sendBroadcast(Intent("intent_filter_update"))
    }
}
