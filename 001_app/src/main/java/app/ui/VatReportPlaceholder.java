/*
 * Declares only an empty package-private class with no members.
 */
package app.ui;

class VatReportPlaceholder {}
