package de.weltevan.wishlist;

/**
 * This class is used to expose the build type from the build system to the Java source code.
 * 
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
