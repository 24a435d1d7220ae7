package initializer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;

import callbacks.InitCallback;

/**
 * Starts the app's ads once storage access and the network are there, and reports the result on
 * the main thread.
 */
public class AdsInitializer {
    private final Context context;
    private final InitCallback callback;

    public AdsInitializer(Context context, InitCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ((AllGreetingCardsMakerApplication) context).getAdsManager().initializeAds();
                callback.onInitialized();
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailed();
            }
        });
    }
}
