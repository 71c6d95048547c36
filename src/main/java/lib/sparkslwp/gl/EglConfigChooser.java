/*
 * Picks one EGL frame-buffer configuration that supports OpenGL ES 2 rendering. chooseConfig asks
 * EGL for every matching config, then has findBestConfig rank them, first requiring an exact
 * 5-6-5-0 colour layout and, if none fits, retrying with any colour layout. Ranking reads each
 * attribute through getConfigAttrib. While ranking, findBestConfig also records the highest
 * multisample count it meets in the shared maxSamples slot, which getMaxSamples exposes to other
 * classes afterwards.
 */
package lib.sparkslwp.gl;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

final class EglConfigChooser {

	/**
	 * One-element array kept across calls. It only grows, since each update takes the larger of
	 * the old and new counts, and it is touched only for configs that tie with the current best on
	 * buffer, depth and stencil size.
	 */
	private static final int[] maxSamples = new int[] { 0 };

	public static int getMaxSamples() {
		return maxSamples[0];
	}

	public static EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display, final int maxSamplesRequest) {
		final int[] nConfigs = new int[1];
		// The value is fixed at 4, so the switch below always picks red 5, green 6, blue 5, alpha
		// 0.
		final int ES_VERSION = 4;
		final int[] attributes = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE, };

		// The first call passes no array and only fills nConfigs with the match count, which sizes
		// the array for the second call.
		egl.eglChooseConfig(display, attributes, null, 0, nConfigs);
		if (nConfigs[0] <= 0) {
			throw new IllegalArgumentException("No config chosen");
		}

		final EGLConfig[] configs = new EGLConfig[nConfigs[0]];
		egl.eglChooseConfig(display, attributes, configs, nConfigs[0], nConfigs);

		final int[] rgba;
		switch (ES_VERSION) {
		case 3:
			rgba = new int[] { 8, 8, 8, 0 };
			break;
		case 4:
			rgba = new int[] { 5, 6, 5, 0 };
			break;
		default:
			rgba = new int[] { 8, 8, 8, 8 };
			break;
		}

		int config = findBestConfig(egl, display, configs, rgba, maxSamplesRequest);
		if (config == -1) {
			// With rgba null, every colour layout matches. If even this finds nothing, for
			// instance when every buffer size is above 32 bits, config stays -1 and the array
			// access below throws.
			config = findBestConfig(egl, display, configs, null, maxSamplesRequest);
		}

		return configs[config];
	}

	/**
	 * The slot is preset to -1, so an attribute the call does not write reads back as -1.
	 */
	private static int getConfigAttrib(final EGL10 egl, final EGLDisplay display, final EGLConfig eglConfig,
			final int attribute) {
		int[] attributeInt = new int[1];
		attributeInt[0] = -1;
		egl.eglGetConfigAttrib(display, eglConfig, attribute, attributeInt);
		return attributeInt[0];
	}

	/**
	 * Ranks configs by largest buffer size up to 32 bits, then largest depth up to 32 bits, then
	 * fewest stencil bits, then samples, and returns the winner's index or -1. With
	 * maxSamplesRequest 0 the fewest samples win; otherwise, among nonzero counts, the largest
	 * count not above the request wins. Example with request 4 and tied configs of 8, 2 and 4
	 * samples in that order: 8 is taken first, 2 replaces it by the over-request check, then 4
	 * beats 2, so 4 wins.
	 */
	private static int findBestConfig(final EGL10 egl, final EGLDisplay display, final EGLConfig[] configs,
			final int[] rgba, final int maxSamplesRequest) {
		int bestMatch = -1;
		int bestBitsPixelSize = 0;
		int bestDepthBits = 0;
		int bestStencilBits = Integer.MAX_VALUE;
		int bestSamples = Integer.MAX_VALUE;

		for (int i = 0, n = configs.length; i < n; ++i) {
			int bitsPixelSize = getConfigAttrib(egl, display, configs[i], EGL10.EGL_BUFFER_SIZE);
			int depthBits = getConfigAttrib(egl, display, configs[i], EGL10.EGL_DEPTH_SIZE);
			int stencilBits = getConfigAttrib(egl, display, configs[i], EGL10.EGL_STENCIL_SIZE);
			int samples = getConfigAttrib(egl, display, configs[i], EGL10.EGL_SAMPLES);

			final boolean colourMatches = rgba == null ||
					rgba[0] == getConfigAttrib(egl, display, configs[i], EGL10.EGL_RED_SIZE) &&
					rgba[1] == getConfigAttrib(egl, display, configs[i], EGL10.EGL_GREEN_SIZE) &&
					rgba[2] == getConfigAttrib(egl, display, configs[i], EGL10.EGL_BLUE_SIZE) &&
					rgba[3] == getConfigAttrib(egl, display, configs[i], EGL10.EGL_ALPHA_SIZE);

			// A strictly larger buffer size starts a new best and takes this config's depth,
			// stencil and samples, whatever they are.
			if (bitsPixelSize > bestBitsPixelSize && bitsPixelSize <= 32 && colourMatches) {
				bestBitsPixelSize = bitsPixelSize;
				bestDepthBits = depthBits;
				bestStencilBits = stencilBits;
				bestSamples = samples;
				bestMatch = i;
			} else if (bitsPixelSize == bestBitsPixelSize && colourMatches) {
				if (depthBits > bestDepthBits && depthBits <= 32) {
					bestDepthBits = depthBits;
					bestStencilBits = stencilBits;
					bestSamples = samples;
					bestMatch = i;
				} else if (depthBits == bestDepthBits) {
					if (stencilBits < bestStencilBits) {
						bestStencilBits = stencilBits;
						bestSamples = samples;
						bestMatch = i;
					} else if (stencilBits == bestStencilBits) {
						maxSamples[0] = Math.max(maxSamples[0], samples);

						if (maxSamplesRequest != 0) {
							if (samples != 0) {
								if (samples > maxSamplesRequest) {
									if (samples < bestSamples || bestSamples == 0) {
										bestSamples = samples;
										bestMatch = i;
									}
								} else if (samples > bestSamples) {
									bestSamples = samples;
									bestMatch = i;
								}
							}
							// A count within the request replaces a best that exceeds it.
							if (bestSamples > maxSamplesRequest && samples < bestSamples && samples != 0) {
								bestSamples = samples;
								bestMatch = i;
							}
						} else {
							if (samples < bestSamples) {
								bestSamples = samples;
								bestMatch = i;
							}
						}
					}
				}
			}
		}

		return bestMatch;
	}
}
