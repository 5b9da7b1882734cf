package app.ui;

/**
 * Has no members or behaviour.
 */
class EmptyHolder {
}
