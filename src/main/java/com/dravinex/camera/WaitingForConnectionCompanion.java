package com.dravinex.camera;

/**
 * Companion of WaitingForConnectionFragment. The fragment is created by MainActivityCallback,
 * which builds its arguments itself, so the companion holds no members.
 */
public final class WaitingForConnectionCompanion {
}
