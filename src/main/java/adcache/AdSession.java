package adcache;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * The native ad the ads manager loaded last, kept for the next screen that shows one.
 */
public class AdSession {
    private final NativeAd nativeAd;

    public AdSession(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
