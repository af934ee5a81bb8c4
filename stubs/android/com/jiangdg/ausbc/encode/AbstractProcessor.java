// Stand-in for AUSBC's com.jiangdg.ausbc.encode.AbstractProcessor: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
// Only the R8-made static bodies of its lazy initialisers that camera.provider.LazyProviderFactory calls.
package com.jiangdg.ausbc.encode;

public class AbstractProcessor {
    public static Object b() {
        return new AbstractProcessor();
    }
    public static Object c() {
        return new AbstractProcessor();
    }
    public static Object d() {
        return new AbstractProcessor();
    }
}
