/*
 * Declares a package-private class whose body is empty.
 */
package app.ui;

class EmptyStub {
}
