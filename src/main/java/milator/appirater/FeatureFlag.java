package milator.appirater;

/**
 * The app's features that can count as significant events for the rating prompt. Each is one bit,
 * so RatingParamsDb can name the counted features as one mask.
 */
public class FeatureFlag {
	public static final int MY_LOCATION = 1;
}
