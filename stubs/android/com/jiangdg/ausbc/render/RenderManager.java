// Stand-in for AUSBC's com.jiangdg.ausbc.render.RenderManager: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
// Only the R8-made static bodies of its lazy initialisers that camera.provider.LazyProviderFactory calls.
package com.jiangdg.ausbc.render;

public class RenderManager {
    public static Object a() {
        return new RenderManager();
    }
    public static Object b() {
        return new RenderManager();
    }
    public static Object d() {
        return new RenderManager();
    }
    public static Object f() {
        return new RenderManager();
    }
    public static Object i() {
        return new RenderManager();
    }
}
