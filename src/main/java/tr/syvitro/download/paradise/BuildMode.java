/*
 * Holds the compile-time debug switch, false here, which BuildConfig.DEBUG copies.
 */
package tr.syvitro.download.paradise;

public class BuildMode {
	
	public final static boolean DEBUG = false;

}
