/*
 * Declares an empty interface with no methods or constants to implement.
 */
package app.network;

public interface Marker {

}
