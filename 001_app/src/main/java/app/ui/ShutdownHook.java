package app.ui;

// Hilo que cierra el servidor al terminar la máquina virtual.
class ShutdownHook extends Thread {

    final Server server; //expone atributos de Server.

    ShutdownHook(Server s) { 
        super();
        this.server = s; 
    }

    /**
     * Output is silenced before shutdown, so nothing is printed while the JVM exits.
     */
    @Override
    public void run() {
        //Descarta todas las salidas posteriores.
        System.setOut(Server.nullStream);
        System.setErr(Server.nullStream);

        //Termina todas las conexiones existentes.
        this.server.shutdown();
    }
}
