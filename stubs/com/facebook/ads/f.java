// Stand-in for the Facebook ad SDK's banner size: c (50 dp), d (90 dp, tablets).
package com.facebook.ads;

public final class f {
    public static final f c = new f();
    public static final f d = new f();

    private f() {
    }
}
