/*
 * Marker type for the keyboard popup's listener, which the popup casts to its client activity.
 */
package app.network;

public interface SoftKeyboardListener
{
}
