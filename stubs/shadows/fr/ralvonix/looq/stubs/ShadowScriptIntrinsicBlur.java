// Robolectric shadow standing in for RenderScript's blur, which this host does not run: it blurs
// the input allocation's bitmap into the output allocation's bitmap (a box blur run three times
// along each axis, close to a Gaussian of the set radius). Registered in robolectric.properties.
package fr.ralvonix.looq.stubs;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5f;

    @Implementation
    protected void setRadius(float radius) {
        this.radius = radius;
    }

    @Implementation
    protected void setInput(Allocation input) {
        this.input = input;
    }

    @Implementation
    protected void forEach(Allocation output) {
        Bitmap in = bitmapOf(input);
        Bitmap out = bitmapOf(output);
        int w = in.getWidth(), h = in.getHeight();
        int[] pixels = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        int r = Math.max(1, Math.round(radius / 3f));
        for (int pass = 0; pass < 3; pass++) {
            pixels = box(pixels, w, h, r, 1, w);
            pixels = box(pixels, w, h, r, w, 1);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    // Averages each pixel with its neighbours within r steps of `step` along one axis; `line` is
    // the distance between lines of that axis.
    private static int[] box(int[] src, int w, int h, int r, int step, int line) {
        int[] dst = new int[src.length];
        int length = step == 1 ? w : h, lines = step == 1 ? h : w;
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                long[] sum = new long[4];
                int n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++, n++) {
                    int color = src[l * line + k * step];
                    for (int c = 0; c < 4; c++) sum[c] += (color >>> (8 * c)) & 0xFF;
                }
                int color = 0;
                for (int c = 0; c < 4; c++) color |= (int) (sum[c] / n) << (8 * c);
                dst[l * line + i * step] = color;
            }
        }
        return dst;
    }

    private static Bitmap bitmapOf(Allocation allocation) {
        try {
            Field field = Allocation.class.getDeclaredField("mBitmap");
            field.setAccessible(true);
            return (Bitmap) field.get(allocation);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
