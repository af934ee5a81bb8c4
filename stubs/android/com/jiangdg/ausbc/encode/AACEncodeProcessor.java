// Stand-in for AUSBC's com.jiangdg.ausbc.encode.AACEncodeProcessor: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
// Only the R8-made static bodies of its lazy initialisers that camera.provider.LazyProviderFactory calls.
package com.jiangdg.ausbc.encode;

public class AACEncodeProcessor {
    public static Object e() {
        return new AACEncodeProcessor();
    }
    public static Object f() {
        return new AACEncodeProcessor();
    }
    public static Object l() {
        return new AACEncodeProcessor();
    }
    public static Object s() {
        return new AACEncodeProcessor();
    }
    public static Object t() {
        return new AACEncodeProcessor();
    }
    public static Object u() {
        return new AACEncodeProcessor();
    }
}
