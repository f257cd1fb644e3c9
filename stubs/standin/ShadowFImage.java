// Stand-in for the native libfimage, which cannot be had here: a Robolectric shadow of FImage.
package standin;

import android.graphics.Bitmap;

import com.prideza.fimage.FImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FImage.class)
public class ShadowFImage {
    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded.
    }

    @Implementation
    public static Bitmap threshold(Bitmap bitmap, float threshold, float diff, boolean reverse) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
