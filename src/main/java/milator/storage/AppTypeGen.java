/*
 * Holds three package-name string constants: the app's own, the one used for licensing, and the
 * one in the manifest.
 */
package milator.storage;

public class AppTypeGen {
	public static final String packageName = "com.milator.huntinglite";
	public static final String packageNameForLicensing = "com.milator.hunting_topo_maps";
	public static final String packgeNameInManifest = "com.milator.hunting_topo_maps";
}
