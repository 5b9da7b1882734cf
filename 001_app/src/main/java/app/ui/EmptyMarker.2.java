package app.ui;

/**
 * It has no fields or methods, so an instance carries only its type.
 */
class EmptyMarker {
}
