package tr.syvitro.download.paradise;

/**
 * Checks for the ad calls.
 */
public class UtilsAds {

	/**
	 * Throws IllegalArgumentException when no ad unit id is given.
	 */
	public static void validateAdUnitId(String adUnitId) throws IllegalArgumentException {
		if (adUnitId == null || adUnitId.length() == 0) {
			throw new IllegalArgumentException("Invalid ad unit id");
		}
	}

}
