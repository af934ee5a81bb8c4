/*
 * Declares an empty final class with no fields or methods.
 */
package com.dravinex.camera;

public final class ProfileFragmentCompanion {
}
