/*
 * Holds two constant arrays of attribute ids: themeAttrIds with five entries and layoutAttrIds
 * with seven.
 */
package app.login;

/**
 * Attribute id arrays of styleables
 */
public final class AttrIds {
    public static final int[] themeAttrIds = new int[] {
        2130968745,
        2130968746,
        2130968747,
        2130968748,
        2130969338
    };

    public static final int[] layoutAttrIds = new int[] {
        2130968655,
        2130968980,
        2130968981,
        2130968982,
        2130968983,
        2130969024,
        2130969561
    };
}
