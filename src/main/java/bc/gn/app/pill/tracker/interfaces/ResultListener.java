/*
 * Callback that receives a single success flag as the outcome of an operation.
 */
package bc.gn.app.pill.tracker.interfaces;

public interface ResultListener {
    void onResult(boolean success);
}
