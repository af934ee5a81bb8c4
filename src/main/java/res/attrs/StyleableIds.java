/*
 * Holds two static arrays of attribute resource ids for shared lookup.
 */
package res.attrs;

public abstract class StyleableIds {
    public static final int[] DIALOG_ATTRS = {2130903672, 2130904094};
    public static final int[] CONSTRAINT_ATTRS = {
    16842931,
    2130903684,
    2130903685,
    2130903686,
    2130903735,
    2130903745,
    2130903746};
}
