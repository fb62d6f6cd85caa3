// Stand-in for the ads SDK's AdRequest: a plain replacement so the app's ad code runs. It serves no ads.
package com.google.android.gms.ads;

public class AdRequest {
    /** The answer every load gets from this stand-in: no ad to fill the slot. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Posts onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread, as an SDK's answer would come. */
    static void answerNoFill(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
