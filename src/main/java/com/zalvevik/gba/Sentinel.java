/*
 * Empty final class with no members or behaviour of its own.
 */
package com.zalvevik.gba;

final class Sentinel {
}
