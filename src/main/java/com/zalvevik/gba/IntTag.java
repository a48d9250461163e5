package com.zalvevik.gba;

/** RenderLayer holding an integer value. */
class IntTag implements RenderLayer {
  /**
   * A RenderLayer that carries only an integer value.
   */
  final int value;

  IntTag(int value) {
    this.value = value;
  }
}
