package callbacks;

/**
 * Reports the end of the ads start-up.
 */
public interface InitCallback {
    void onInitialized();

    void onFailed();
}
