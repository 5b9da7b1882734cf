/*
 * Empty package-private class that declares no members.
 */
package app.ui;

class EmptyHolder3 {
}
