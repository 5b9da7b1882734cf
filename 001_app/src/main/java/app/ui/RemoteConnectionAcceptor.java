package app.ui;

import java.io.IOException;
import java.net.Socket;

//Hilo de aceptación de conexiones remotas.
class RemoteConnectionAcceptor implements Runnable {

    final Server server; //expone atributos de Server.

    RemoteConnectionAcceptor(Server server) {this.server = server;}

    @Override
    public void run() {
        // The loop exits only once running is false, and exceptions are swallowed, so one failed
        // accept never stops the thread.
        while (this.server.running) {
            try {
                Socket remoteSocket = SslSockets.acceptSocket(this.server.remoteSocket);

                String from = remoteSocket.getInetAddress().getHostAddress();
                // hosts.txt decides, as ServerSocket.accept did with the SecurityManager installed:
                // a refused host's socket is closed.
                try {
                    this.server.securityManager.checkAccept(from, remoteSocket.getPort());
                } catch (SecurityException x) {
                    remoteSocket.close();
                    throw x;
                }
                // A socket accepted after an interrupt is skipped, and running is tested again.
                if (Thread.currentThread().isInterrupted()) {
                    remoteSocket.close();
                    continue;
                }
                System.out.println("Conexión desde: " + from);

                new ClientConnection(this.server, remoteSocket, true);

            } catch (IOException | SecurityException x) {
            } catch (Exception x) {
            }  
        }
    }
}
