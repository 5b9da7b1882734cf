/*
 * Declares an empty package-private class with no fields and no methods.
 */
package app.ui;

class PaymentsReportStub
{
}
