/*
 * Callback that reads request data from one stream and answers on another.
 */
package app.ui;

public interface RowHandler {
	void handle(DataReader inputReader, DataWriter outputWriter);
}
