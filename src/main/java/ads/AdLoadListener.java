package ads;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Receives a loaded native ad, on the main thread.
 */
public interface AdLoadListener {
    void onNativeAdLoaded(NativeAd nativeAd);
}
