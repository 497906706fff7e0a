package app.image;

/**
 * Marker interface for menu components.
 */
public interface MenuComponent {
}
