package app.ui;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.StreamedThread;

/**Cuadro de diálogo modal que ejecuta un proceso en un hilo aparte
y permite cancelarlo.*/
public abstract class DbProcessDialog
extends BaseDialog
{
    /**Texto estado.*/
    private StatusLabel statusLabel;
    /**Conexión propia del proceso, si la hay. Se mantiene hasta que
    se cancele el proceso o concluya.*/
    Connection connection;
    /**Si el proceso debe abrir una conexión propia.*/
    boolean autoCommit;
    /**Para controlar un bucle principal, si se solicita cancelar
    se establece a false.*/
    volatile boolean running;
    ProgressTimer timer;
    final DbAction action;


    public DbProcessDialog(DbAction action)
    {
        this(action, true);
    }//constructor


    public DbProcessDialog(DbAction action, boolean commit)
    {
        // A modal dialog owned by the session frame.
        super(action.getSession(), action.getTitle(), true);
        this.action= action;
        statusLabel= new StatusLabel(action);
        running= true;
        autoCommit= commit;
        timer= new ProgressTimer
            (this, action.getTitle());
        setResizable(false);
        JLabel iconLabel= new JLabel(Icons.runIcon);
        iconLabel.setBorder
            (new EmptyBorder(0, 0, 0, 8));
        ButtonBar buttonBar= new CancelButtonBar
            (this, new String[]{"Cancelar Proceso"}, action
        );
        buttonBar.setBorder
            (new EmptyBorder(10, 0, 0, 0));
        JComponent contentPane= (JComponent)getContentPane();
        contentPane.setBorder
            (new EmptyBorder(10, 12, 10, 12));
        contentPane.add(iconLabel, BorderLayout.WEST);
        contentPane.add(statusLabel, BorderLayout.CENTER);
        contentPane.add(buttonBar, BorderLayout.SOUTH);
        // Sizing pass: pack() measures a 50-character sample, or the title plus 12 'X' when that
        // is longer (a 45-character title gives 57). The label is then reset to "...".
        String text= "12345678901234567890123456789012345678901234567890";
        if(text.length() < 12 + action.getTitle().length())
        {
            text= action.getTitle() + "XXXXXXXXXXXX";
        }
        statusLabel.setText(text);
        statusLabel.setFont(UiHelper.boldFont);
        pack();
        statusLabel.setText("...");
        addWindowListener
            (new ProcessWindowListener(this, action, buttonBar));
        // The process is not started here; init() must run only after the subclass constructor has
        // set its own fields.
        UiHelper.invokeLaterAfter(4, new ProcessStarter(this, action));
    }//constructor


    /**Lanza el proceso en un hilo cuya salida se muestra en la
    etiqueta de estado.*/
    final void startTask()
    {
        Runnable process= new ProcessRunnable(this);
        StreamedThread t=
            new StreamedThread(process);
        t.setOutStream
            (new LabelPrintStream(statusLabel));
        t.setErrStream(getErrorOutput());
        t.start();
    }//startTask()


    @Override
    public final void showCentered()
    {
        super.showCentered();
    }//showCentered()


    public final Connection getConnection()
    {
        // Returns null when autoCommit is set and the own connection is not open yet or is already
        // closed.
        if(connection == null)
        {
            //Sin conexión propia abierta: la general, salvo si el
            //proceso usa una propia.
            return autoCommit ?null
                :action.getSession().getConnection();
        }
        //Conexión propia del proceso.
        return connection;
    }//getConnection()


    /**Cuerpo del proceso; se ejecuta en un hilo aparte.*/
    public abstract void init() throws SQLException;


    public void cancel()
    {
        // Only clears the flag. init() stops only if it polls isRunning(), and nothing is
        // committed once running is false.
        running= false;
        setStatus("Cancelando...");
    }//cancel()


    /**Lo que se supone un bucle del proceso debe comprobar en cada iteración
    para saber cuando debe concluir, en progreso.*/
    public final boolean isRunning()
    {
        return running;
    }//isRunning()


    /**Al cerrar el formulario puede cancelar el proceso de momento.*/
    @Override
    public final boolean allowsWindowEvent()
    {
        // Closing is never allowed here; ProcessCompletion closes the dialog when the thread ends.
        if(running &&
            Dialogs.confirm(
            action.getSession(), action.getTitle(),
                "\u00bf Desea cancelar el proceso ?",
                " S\u00ed ", " No ", Dialogs.QUESTION))
        {
            //No cierra la ventana, desactiva el proceso únicamente.
            cancel();
            // The rollback targets whatever connection the process is using at this moment, which
            // may be null.
            action.showCancelAfterDelay(getConnection(), statusLabel);
        }
        return false;
    }//allowsWindowEvent()


    /**Muestra un nuevo estado en la etiqueta, mientras no se haya pedido la
    cancelación.*/
    public final void setStatus(String text)
    {
        // After a cancel every status shows "Cancelando...", which StatusLabel does not count as
        // progress.
        if(running)
        {
            statusLabel.setText(text);
        }
        else
        {
            statusLabel.setText("Cancelando...");
        }
    }//setStatus()
}//class
