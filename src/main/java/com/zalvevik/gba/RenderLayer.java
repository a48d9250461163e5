package com.zalvevik.gba;

/**
 * Base interface for render layer objects.
 */
public interface RenderLayer {
}
