/*
 * Declares an empty package-private class with no members.
 */
package apl.cont.call;

class Placeholder {
}
