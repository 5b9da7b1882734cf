/*
 * Runs the accept loop for in-process connections: while the server runs, it takes sockets from
 * the socket-pair factory and hands each to a non-remote ClientConnection, swallowing exceptions
 * so the loop continues.
 */
package app.ui;

import java.io.IOException;
import java.net.Socket;

//Hilo de aceptación de conexiones locales.
class LocalConnectionAcceptor implements Runnable {

    final Server server; //expone atributos de Server.

    LocalConnectionAcceptor(Server s) { this.server = s; }

    @Override
    public void run()  {
        while (this.server.running) {
            try {
                Socket localSocket = server.localServer.takePair();
                // A socket taken after shutdown's interrupt is closed, not served.
                if (Thread.currentThread().isInterrupted()) {
                    localSocket.close();
                    continue;
                }
                System.out.println("Conexión local");

                new ClientConnection(this.server, localSocket, false);

            } catch (IOException | SecurityException x) {
            } catch (Exception x) {
            }  
        }
    }
}
