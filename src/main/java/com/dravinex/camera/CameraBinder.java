/*
 * Empty Binder subclass that adds no fields or methods to Binder.
 */
package com.dravinex.camera;

import android.os.Binder;

public final class CameraBinder extends Binder {
}
