// Stand-in for the Facebook ad SDK's ad error seen by the banner listener d.
package com.facebook.ads;

public class c {
    public static final c NO_FILL = new c();
}
