// Stand-in for the Google Mobile Ads SDK: the error a full-screen ad reports when it cannot show.
package com.google.android.gms.ads;

public class AdError {
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
