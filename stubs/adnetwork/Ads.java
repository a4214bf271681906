/*
 * Stand-in for the ad network SDK behind the app's AdManager: no network, no real ads.
 */
package adnetwork;

public final class Ads {
    private static boolean initialized;

    public static void initialize() {
        initialized = true;
    }
}
