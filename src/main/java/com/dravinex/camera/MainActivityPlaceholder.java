/*
 * Empty final class with no fields, methods or behavior.
 */
package com.dravinex.camera;

public final class MainActivityPlaceholder {
}
