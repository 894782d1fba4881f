// Stand-in for the Facebook ad SDK's AdError (interstitial load error).
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
