// Stand-in for AUSBC's com.jiangdg.ausbc.render.effect.bean.CameraEffect: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
// Only the R8-made static bodies of its lazy initialisers that camera.provider.LazyProviderFactory calls.
package com.jiangdg.ausbc.render.effect.bean;

public class CameraEffect {
    public static Object a() {
        return new CameraEffect();
    }
    public static Object b() {
        return new CameraEffect();
    }
}
