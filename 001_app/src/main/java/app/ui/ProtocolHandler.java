/*
 * Lets the session pass a request to the connection: each call runs processRequest with the reader
 * and writer it receives.
 */
package app.ui;

class ProtocolHandler implements RowHandler {

    final ClientConnection owner;

    ProtocolHandler(ClientConnection owner) {
        this.owner = owner;
    }

    @Override
    public void handle(DataReader data, DataWriter writer) {
        owner.processRequest(data, writer);
    }
}
