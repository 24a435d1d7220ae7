package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import consentform.ConsentResult;
import prefs.SharedPrefsHelper;

/**
 * Keeps the user's ad consent in the app's preferences. The consent form itself belongs to the ad
 * service and is not part of this app: gathering records consent as settled and reports back on
 * the main thread, like a region where no form is required.
 */
public class ConsentManager {
    private static final String KEY_CONSENT_GATHERED = "consent_gathered";

    private final Context context;

    public interface ConsentListener {
        void onConsentGathered(ConsentResult result);
    }

    public ConsentManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean canRequestAds() {
        return SharedPrefsHelper.getPreferences(context).getBoolean(KEY_CONSENT_GATHERED, false);
    }

    public void gatherConsent(Activity activity, ConsentListener listener) {
        SharedPrefsHelper.getPreferences(context).edit().putBoolean(KEY_CONSENT_GATHERED, true).apply();
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentGathered(new ConsentResult()));
    }
}
