// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// No EGL here: a context is only an identity that renderers and capturers share.
package org.webrtc;

public interface EglBase {
    interface Context {}

    int[] CONFIG_PLAIN = {};

    static EglBase create() {
        return create(null, CONFIG_PLAIN);
    }

    static EglBase create(Context sharedContext, int[] configAttributes) {
        final Context context = new Context() {};
        return new EglBase() {
            private boolean released;

            @Override
            public Context getEglBaseContext() {
                if (released) throw new RuntimeException("This object has been released");
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
