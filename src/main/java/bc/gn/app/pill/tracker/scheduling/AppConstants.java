/*
 * Holds two public static strings for app-wide use: a link to a developer page and a credit line.
 */
package bc.gn.app.pill.tracker.scheduling;

public class AppConstants {
    public static String developerUrl = "https://play.google.com/store/apps/developer?id=Sample+Developer";
    public static String creditText = "Created via - https://play.google.com/store/apps/details?id=bc.gn.app.pill.tracker";
}
