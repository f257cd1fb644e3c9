// Stand-in for the native libfimage, which cannot be had here: a Robolectric shadow of FImage.
package standin;

import android.graphics.Bitmap;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.util.BitmapUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FImage.class)
public class ShadowFImage {
    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded.
    }

    /**
     * Returns a new black-and-white copy of the bitmap. A pixel's grey (0 black to 255 white,
     * transparent parts count as white) is compared with a cutoff: the image's own cutoff (Otsu's
     * method; 128 for a one-tone image) multiplied by threshold, where 1 keeps it, more prints
     * darker, less lighter, and 0 or less counts as 1. diff (0 to 1) is the share of each pixel's
     * rounding error spread to its unvisited neighbours (Floyd-Steinberg): 0 is a plain cut, 1 full
     * error diffusion. reverse swaps black and white in the result.
     */
    @Implementation
    public static Bitmap threshold(Bitmap bitmap, float threshold, float diff, boolean reverse) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int[] hist = new int[256];
        float[] grey = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            int g = BitmapUtil.grey(px[i]);
            hist[g]++;
            grey[i] = g;
        }
        float cutoff = otsu(hist, px.length) * (threshold > 0 ? threshold : 1f);
        float share = Math.max(0f, Math.min(1f, diff));
        int black = reverse ? 0xFFFFFFFF : 0xFF000000;
        int white = reverse ? 0xFF000000 : 0xFFFFFFFF;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float v = grey[i];
                boolean dark = v < cutoff;
                px[i] = dark ? black : white;
                float err = (v - (dark ? 0 : 255)) * share;
                if (err != 0) {
                    if (x + 1 < w) grey[i + 1] += err * 7 / 16;
                    if (y + 1 < h) {
                        if (x > 0) grey[i + w - 1] += err * 3 / 16;
                        grey[i + w] += err * 5 / 16;
                        if (x + 1 < w) grey[i + w + 1] += err / 16;
                    }
                }
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * The grey level that best splits the histogram in two (greys below it are dark).
     */
    private static int otsu(int[] hist, int total) {
        long sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += (long) i * hist[i];
        }
        long sumDark = 0;
        int dark = 0;
        double best = -1;
        int first = -1;
        int last = -1;
        for (int t = 0; t < 255; t++) {
            dark += hist[t];
            sumDark += (long) t * hist[t];
            int light = total - dark;
            if (dark == 0 || light == 0) {
                continue;
            }
            double mDark = (double) sumDark / dark;
            double mLight = (double) (sum - sumDark) / light;
            double between = (double) dark * light * (mDark - mLight) * (mDark - mLight);
            if (between > best * (1 + 1e-9)) {
                best = between;
                first = t;
                last = t;
            } else if (between >= best * (1 - 1e-9)) {
                last = t;
            }
        }
        // Where several levels split equally well (a two-tone image), the middle one is taken.
        return first < 0 ? 128 : (first + last) / 2 + 1;
    }
}
