// Stand-in for the Facebook ad SDK's ad type seen by the banner listener d.
package com.facebook.ads;

public interface a_2 {
}
