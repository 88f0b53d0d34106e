package milator.storage;

/**
 * Which build of the app this is, from the generated AppTypeGen. The build's package is the lite
 * (trial) one, which sells subscriptions through in-app billing.
 */
public class AppType {
	private static final String APP_NAME_BASE = "Milator Hunting";

	public static String getAppNameBase() {
		return APP_NAME_BASE;
	}

	public static String getPackageName() {
		return AppTypeGen.packageName;
	}

	public static String getLitePackageName() {
		return AppTypeGen.packageName;
	}

	/** The lite package name as the subscription tests use it. */
	public static String getLitePackageNameForTesting() {
		return getLitePackageName();
	}

	public static boolean isPackageLite(String packageName) {
		return getLitePackageName().equals(packageName);
	}

	public static boolean getInAppBillingNeeded() {
		return isPackageLite(getPackageName());
	}
}
