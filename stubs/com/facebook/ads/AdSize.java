// Stand-in for the Facebook ad SDK's banner AdSize: BANNER_HEIGHT_50 and BANNER_HEIGHT_90 (tablets).
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
    public static final AdSize BANNER_HEIGHT_90 = new AdSize();

    private AdSize() {
    }
}
