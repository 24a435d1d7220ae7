package consentform;

/**
 * What the consent form reports back when it closes. The screens only wait for it; the current
 * state is read from ConsentManager.canRequestAds().
 */
public class ConsentResult {
}
