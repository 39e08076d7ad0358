/*
 * Applies a fixed set of style-transfer filters to each bundled sample picture, one render at a
 * time, and saves every result. onCreate sets up the view and the style vector, then
 * prepareNextPicture loads the head picture, picks the next filter and builds a one-hot style
 * vector. prepareRenderBitmaps copies the pixels into a square render bitmap, and startRendering
 * runs transferStyle off the main thread. When inference ends, a UI coroutine shows and saves the
 * scaled result and calls prepareNextPicture again. currentIndex, pictures and the shared pixel
 * buffers carry state between these steps.
 */
package fr.ralvonix.looq.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.os.Trace
import android.widget.Toast
import fr.ralvonix.looq.R
import fr.ralvonix.looq.common.BillingActivity
import fr.ralvonix.looq.common.BitmapUtils
import fr.ralvonix.looq.image.ImageMatrix
import fr.ralvonix.looq.model.Filter
import fr.ralvonix.looq.model.realm.Render
import fr.ralvonix.looq.ui.view.RenderLayout
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.tensorflow.contrib.android.TensorFlowInferenceInterface
import java.io.IOException

class GenerateRendersActivity : BillingActivity() {
  private var height: Int = 0
  private lateinit var originalBitmap: Bitmap
  private lateinit var transformedBitmap: Bitmap
  private var inputBitmap: Bitmap? = null
  private var renderBitmap: Bitmap? = null
  private var transformMatrix: Matrix? = null
  private var inverseMatrix: Matrix? = null
  private var currentFilter: Filter? = null
  private lateinit var render: Render
  /**
   * Position in filtersToTest of the next filter to apply; prepareNextPicture resets it to 0 once
   * it reaches filtersToTest.size.
   */
  private var currentIndex: Int = 0

  private var isRendering = false
  /** Pixel values passed to and read back from the style transfer model.  */
  private lateinit var intValues: IntArray
  private lateinit var floatValues: FloatArray
  private lateinit var rgbBytes: IntArray
  private var inputWidth = 0

  /**
   * The head of this list is the picture being rendered, and it is removed after every filter has
   * run on it, so 9 pictures and 7 filters give 63 renders.
   */
  private val pictures: ArrayList<String> by lazy {
    arrayListOf(
      "portrait_1.jpg",
      "portrait_2.jpg",
      "portrait_3.jpg",
      "portrait_4.jpg",
      "portrait_5.jpg",
      "portrait_6.jpg",
      "architecture_1.jpg",
      "architecture_2.jpg",
      "architecture_3.jpg"
    )
  }
  private val filtersToTest: ArrayList<Filter> by lazy {
    arrayListOf(
      Filter.getAllFiltersLazy()[3],
      Filter.getAllFiltersLazy()[8],
      Filter.getAllFiltersLazy()[13],
      Filter.getAllFiltersLazy()[14],
      Filter.getAllFiltersLazy()[15],
      Filter.getAllFiltersLazy()[19],
      Filter.getAllFiltersLazy()[22]
    )
  }
  /**
   * One weight per style, fed to the model's style_num input; its 24 entries match the length
   * given to that feed.
   */
  private var styleValues = FloatArray(24)
  private val decodeOptions = BitmapFactory.Options()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_generate_renders)
    configureRenderLayout()
    initStyleAndOptions()
    prepareNextPicture()
  }

  private fun prepareRenderBitmaps(bitmap: Bitmap) {
    log("initRender")
    if (currentFilter != null) {
      try {
        val screenOrientation = windowManager.defaultDisplay.rotation

        /** Size of the input image, used to initialize the RGB array.  */
        inputWidth = bitmap.width
        height = bitmap.height
        rgbBytes = IntArray(inputWidth * height)

        inputBitmap = Bitmap.createBitmap(inputWidth, height, Bitmap.Config.ARGB_8888)
        // The render bitmap is square, render.size on each side, so the model input has a fixed
        // size whatever the source aspect ratio.
        renderBitmap = Bitmap.createBitmap(render.size, render.size, Bitmap.Config.ARGB_8888)

        transformMatrix = ImageMatrix.createTransformMatrix(inputWidth,
          height,
          render.size,
          render.size,
          screenOrientation,
          false)
        inverseMatrix = Matrix()
        transformMatrix!!.invert(inverseMatrix)

        intValues = IntArray(render.size * render.size)
        floatValues = FloatArray(render.size * render.size * 3)

        bitmap.getPixels(rgbBytes, 0, inputWidth, 0, 0, inputWidth, height)
        for (i in 0 until height) {
          for (j in 0 until inputWidth) {
            val index = i * inputWidth + j
            // Keeps the three colour channels and forces alpha to 0xFF, since -0x1000000 is
            // 0xFF000000 as a signed int; for example, 0x80123456 becomes 0xFF123456.
            val r = rgbBytes[index] shr 16 and 0xFF
            val g = rgbBytes[index] shr 8 and 0xFF
            val b = rgbBytes[index] and 0xFF
            rgbBytes[index] = -0x1000000 or (r shl 16) or (g shl 8) or b
          }
        }
      } catch (e: Exception) {
        // On failure no rendering is started, so the render loop stops here.
        Trace.endSection()
        e.printStackTrace()
        return
      }

      inputBitmap!!.setPixels(rgbBytes, 0, inputWidth, 0, 0, inputWidth, height)

      val inputCanvas = Canvas(renderBitmap!!)
      // The filter flag smooths the resampling as the source is drawn through the transform onto
      // the square canvas.
      inputCanvas.drawBitmap(inputBitmap!!, transformMatrix!!, Paint(Paint.FILTER_BITMAP_FLAG))

      startRendering()
    }
  }

  private fun transferStyle(bitmap: Bitmap) {
    bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

    for (i in intValues.indices) {
      val pixel = intValues[i]
      // Each channel is scaled to the 0..1 range and stored interleaved as RGB, so a red value of
      // 255 at pixel i becomes 1.0 at index i * 3.
      floatValues[i * 3] = (pixel shr 16 and 0xFF).toFloat() / 255.0f
      floatValues[i * 3 + 1] = (pixel shr 8 and 0xFF).toFloat() / 255.0f
      floatValues[i * 3 + 2] = (pixel and 0xFF).toFloat() / 255.0f
    }

    // The graph is loaded again for every render, and the interface is closed once the output is
    // fetched.
    val inferenceInterface = TensorFlowInferenceInterface(assets, "file:///android_asset/filters_24.pb")
    // Copy the input data into TensorFlow.
    inferenceInterface.feed("input", floatValues, 1, bitmap.width.toLong(),
      bitmap.height.toLong(), 3)

    inferenceInterface.feed("style_num", styleValues, 24)

    // Execute the output node's dependency sub-graph.
    inferenceInterface.run(arrayOf("transformer/expand/conv3/conv/Sigmoid"))

    // Copy the data from TensorFlow back into our array.
    inferenceInterface.fetch("transformer/expand/conv3/conv/Sigmoid", floatValues)

    inferenceInterface.close()

    for (i in intValues.indices) {
      // Turns the sigmoid output back into 0..255 channels with full alpha; toInt truncates, so
      // 0.5 gives 127.
      intValues[i] = -0x1000000 or
        ((floatValues[i * 3] * 255).toInt() shl 16) or
        ((floatValues[i * 3 + 1] * 255).toInt() shl 8) or
        (floatValues[i * 3 + 2] * 255).toInt()
    }

    // Skips the write-back when the activity is gone or the bitmap has been recycled.
    if (!isDestroyed && !bitmap.isRecycled) {
      bitmap.setPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }
  }

  private fun prepareNextPicture() {
    render = Render()
    // A size of 1024 sizes intValues at 1,048,576 entries and floatValues at 3,145,728.
    render.size = 1024
    // Buffers sized for the render output.
    intValues = IntArray(render.size * render.size)
    floatValues = FloatArray(render.size * render.size * 3)

    // After the last filter, moves on to the next picture and restarts the filters.
    if (currentIndex == filtersToTest.size) {
      currentIndex = 0
      pictures.removeAt(0)
    }

    // An empty list ends the batch, and no further render is started.
    if (pictures.isEmpty()) return

    try {
      assets.open(pictures[0]).use { inputBitmapStream ->
        originalBitmap = BitmapFactory.decodeStream(inputBitmapStream)
      }
    } catch (ioException: IOException) {
      ioException.printStackTrace()
      Toast.makeText(this, "Can't find the asset: ${pictures[0]}", Toast.LENGTH_SHORT).show()
      finish()
      return
    }

    findViewById<RenderLayout>(R.id.renderLayout).originalBitmap = originalBitmap
    findViewById<RenderLayout>(R.id.renderLayout).transformedBitmap = null
    // prepareRenderBitmaps does nothing while this is null, and the saved file name is built from
    // it.
    currentFilter = filtersToTest[currentIndex]

    // compute styles array
    currentFilter?.let { filter ->
      for (i in 0 until styleValues.size) {
        // One-hot selection, where filter.order marks the single weight set to 1; an order outside
        // 0..23 leaves every weight at 0.
        styleValues[i] = when (filter.order == i) {
          true -> 1f
          else -> 0f
        }
      }
    }

    prepareRenderBitmaps(originalBitmap)
    // prepareRenderBitmaps only launches the coroutine, so the index is advanced before the next
    // call reads it.
    currentIndex++
  }

  private fun configureRenderLayout() {
    findViewById<RenderLayout>(R.id.renderLayout).currentAlpha = 1f
    findViewById<RenderLayout>(R.id.renderLayout).currentRatio = 1f
    findViewById<RenderLayout>(R.id.renderLayout).alpha = 1f
  }

  // Runs before prepareNextPicture fills styleValues, on the same thread, so it can't undo that.
  private fun initStyleAndOptions() {
    styleValues = FloatArray(24)
    styleValues[0] = 0.0f
    styleValues[1] = 1.0f
    styleValues[2] = 0.0f
    styleValues[3] = 0.0f
    styleValues[4] = 0.0f
    styleValues[5] = 0.0f

    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
  }

  private fun startRendering() {
    log("startRenderThread: start")
    // Launch without a context runs on the background dispatcher, which keeps inference off the
    // main thread.
    launch {
      isRendering = true

      transferStyle(renderBitmap!!)

      if (!isDestroyed) {
        // Scales the square result back to the source picture's width and height.
        transformedBitmap = BitmapUtils.scaleBitmap(renderBitmap!!, inputWidth, height)
        isRendering = false

        launch(UI) {
          log("startRenderThread: end")
          findViewById<RenderLayout>(R.id.renderLayout).transformedBitmap = transformedBitmap
          findViewById<RenderLayout>(R.id.renderLayout).setCustomRatio(.05f)
          // The name comes from the picture's base name and the filter resource, so
          // "portrait_1.jpg" gives "looq_portrait_1_" followed by that resource and "_".
          findViewById<RenderLayout>(R.id.renderLayout).saveToFile("looq_${pictures[0].split(".")[0]}_${currentFilter?.filterResource}_", cacheDir, true, true)

          // Starting the next render only after this one is saved keeps renders strictly one at a
          // time.
          prepareNextPicture()
        }
      }
    }
  }
}
