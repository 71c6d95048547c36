/*
 * Stand-in for the GPU's GL binding, which EGL10's handles create: nothing here draws. It takes
 * the place of the native class on the test class path.
 */
package com.google.android.gles_jni;

public class GLImpl {
}
