// Stand-in for the Facebook ad SDK's Ad (an interstitial ad, as its listener sees it).
package com.facebook.ads;

public interface Ad {
}
