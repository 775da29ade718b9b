/*
 * Declares no methods; implementing it adds no behaviour to a type.
 */
package bc.gn.app.pill.tracker.interfaces;

public interface Marker {
}
