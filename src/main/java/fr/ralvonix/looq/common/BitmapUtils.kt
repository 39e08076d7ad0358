package fr.ralvonix.looq.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object BitmapUtils {

    // The camera writes into the app's pictures folder, which the FileProvider paths cover
    @Throws(IOException::class)
    fun createPictureFile(context: Context): File =
        File.createTempFile("looq_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))

    fun createImageFile(context: Context): File = File.createTempFile("looq_", ".jpg", context.cacheDir)

    fun copyStreamToFile(stream: InputStream, file: File) {
        stream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
    }

    // Decodes with the largest power-of-two sample size that keeps the picture at least maxWidth x maxHeight
    fun decodeSampledBitmap(path: String, maxWidth: Int, maxHeight: Int): Bitmap {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        var sampleSize = 1
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return BitmapFactory.decodeFile(path, options)
    }

    fun rotateBitmapByExif(path: String, bitmap: Bitmap, recycleSource: Boolean): Bitmap {
        val degrees = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
        if (recycleSource && rotated != bitmap) bitmap.recycle()
        return rotated
    }

    // Scales the picture down to fit maxWidth x maxHeight and writes it as JPEG over path
    fun resizeAndSave(path: String, bitmap: Bitmap, maxWidth: Int, maxHeight: Int) {
        val scale = Math.min(1f, Math.min(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height))
        val resized = scaleBitmap(bitmap, Math.round(bitmap.width * scale), Math.round(bitmap.height * scale))
        FileOutputStream(path).use { resized.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    fun notifyMediaScanner(context: Context, path: String) {
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(path))))
    }

    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)

    // Writes the bitmap as JPEG into the app's files folder off the main thread, then hands its path on the main thread
    fun saveBitmapAsync(context: Context, bitmap: Bitmap, fileName: String, callback: (String) -> Unit) {
        launch {
            val file = File(context.filesDir, fileName)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            launch(UI) { callback(file.absolutePath) }
        }
    }
}
