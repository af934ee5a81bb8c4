// Stand-in for AUSBC's com.jiangdg.ausbc.encode.audio.AudioStrategySystem: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
// Only the R8-made static bodies of its lazy initialisers that camera.provider.LazyProviderFactory calls.
package com.jiangdg.ausbc.encode.audio;

public class AudioStrategySystem {
    public static Object a() {
        return new AudioStrategySystem();
    }
}
