/*
 * Logging calls here have no effect: log takes a tag and text and returns at once.
 */
package bc.gn.app.pill.tracker.scheduling;

public class DebugLogger {
    public static void log(String tag, String content) {
    }
}
