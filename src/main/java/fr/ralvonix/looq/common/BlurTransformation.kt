/*
 * A Glide transformation that shrinks a bitmap to an eighth of each side and blurs it with
 * RenderScript's intrinsic blur, then returns the small blurred bitmap. Each instance creates one
 * RenderScript context and reuses it for every transform call. All instances compare equal and
 * write the same fixed bytes to the cache key, so Glide shares cached results among them.
 */
package fr.ralvonix.looq.common

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class BlurTransformation(context: Context): BitmapTransformation() {
    private val transformationId = "com.mk2.android.ui.BlurTransformation"
    private val transformationIdBytes = transformationId.toByteArray(Charsets.UTF_8)

    private val radius = 24f
    private val renderScript = RenderScript.create(context)

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Integer division turns an 800x600 source into 100x75, so the blur runs on far fewer
        // pixels and radius 24 spreads widely once the image is shown at full size.
        val scaledBitmap = Bitmap.createScaledBitmap(toTransform, toTransform.width / 8, toTransform.height / 8, false)
        // ARGB_8888 matches the U8_4 element the blur script is created with.
        val mutableBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val result = Bitmap.createBitmap(mutableBitmap)
        val blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        val originBitmapAllocation = Allocation.createFromBitmap(renderScript, mutableBitmap)
        val resultBitmapAllocation = Allocation.createFromBitmap(renderScript, result)
        blurScript.setRadius(radius)
        blurScript.setInput(originBitmapAllocation)
        blurScript.forEach(resultBitmapAllocation)
        resultBitmapAllocation.copyTo(result)
        blurScript.destroy()
        originBitmapAllocation.destroy()
        resultBitmapAllocation.destroy()
        scaledBitmap.recycle()
        mutableBitmap.recycle()
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(transformationIdBytes)
    }

    override fun equals(other: Any?): Boolean = other is BlurTransformation

    override fun hashCode(): Int = transformationId.hashCode()
}
