package com.zalvevik.gba;

/**
 * Base interface for texture objects.
 */
public interface Texture {
}
