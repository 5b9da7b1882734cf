/*
 * Empty placeholder class with no members or behaviour.
 */
package app.ui;

class EmptyReportStub
{
}
