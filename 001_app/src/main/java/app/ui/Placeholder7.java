/*
 * Declares an empty package-private class that has no members.
 */
package app.ui;

class Placeholder7 {
}
