/*
 * Holds a GL texture id, its power-of-two size, content size and alpha flag.
 */
package com.zalvevik.gba;

class TextureHandle implements Texture {

    final int id;
    int width, height;
    int contentWidth, contentHeight;
    boolean hasAlpha;

    TextureHandle(int id) {
        this.id = id;
    }
}
