// Stand-in for the Facebook ad SDK's Ad (a banner, interstitial or native ad).
package com.facebook.ads;

public interface Ad {
}
