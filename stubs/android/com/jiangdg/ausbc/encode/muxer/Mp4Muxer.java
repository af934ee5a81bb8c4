// Stand-in for AUSBC's com.jiangdg.ausbc.encode.muxer.Mp4Muxer: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
// Only the R8-made static bodies of its lazy initialisers that camera.provider.LazyProviderFactory calls.
package com.jiangdg.ausbc.encode.muxer;

public class Mp4Muxer {
    public static Object f() {
        return new Mp4Muxer();
    }
    public static Object h() {
        return new Mp4Muxer();
    }
}
