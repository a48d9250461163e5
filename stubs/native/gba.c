/*
 * Plain stand-in for the native emulator core (libgba): the JNI methods of Console and Link,
 * written so that the Java front end runs. It is no GBA emulator.
 */
#include <jni.h>
