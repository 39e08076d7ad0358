// Stand-in for the TensorFlow Android inference engine and the 24-style transfer model (neither
// runs on this host; no model file is read). It paints the fed "input" RGB floats in the styles
// weighted by the "style_num" vector: each style slot posterizes the picture's light into its own
// number of levels and tints it with its own hue, so the output keeps the input's shape and 0..1.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

public final class TensorFlowInferenceInterface {
    private float[] input = new float[0];
    private float[] styles = new float[0];
    private float[] output = new float[0];

    public TensorFlowInferenceInterface(AssetManager assets, String model) {
    }

    public void feed(String inputName, float[] src, long... dims) {
        if (inputName.equals("style_num")) styles = src.clone();
        else input = src.clone();
    }

    public void run(String[] outputNames) {
        output = new float[input.length];
        float total = 0f;
        for (float weight : styles) total += weight;
        for (int p = 0; p + 2 < input.length; p += 3) {
            float light = 0.299f * input[p] + 0.587f * input[p + 1] + 0.114f * input[p + 2];
            for (int c = 0; c < 3; c++) {
                float value = total == 0f ? input[p + c] : 0f;
                for (int style = 0; style < styles.length; style++) {
                    if (styles[style] == 0f) continue;
                    int levels = 2 + style % 4;
                    float poster = Math.min(levels - 1, (int) (light * levels)) / (float) (levels - 1);
                    double hue = 2 * Math.PI * (style / 24.0 + c / 3.0);
                    float tint = (float) (0.5 + 0.5 * Math.cos(hue));
                    float styled = 0.5f * poster * (0.4f + 0.6f * tint) + 0.3f * tint + 0.2f * input[p + c];
                    value += styles[style] / total * styled;
                }
                output[p + c] = Math.max(0f, Math.min(1f, value));
            }
        }
    }

    public void fetch(String outputName, float[] dst) {
        System.arraycopy(output, 0, dst, 0, Math.min(dst.length, output.length));
    }

    public void close() {
    }
}
