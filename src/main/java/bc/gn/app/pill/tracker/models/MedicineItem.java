/*
 * Adds nothing to Medicine; it inherits every field and method unchanged.
 */
package bc.gn.app.pill.tracker.models;

public class MedicineItem extends Medicine {

}
