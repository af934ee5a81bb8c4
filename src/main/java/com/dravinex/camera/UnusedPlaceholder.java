package com.dravinex.camera;

public final class UnusedPlaceholder {
}
