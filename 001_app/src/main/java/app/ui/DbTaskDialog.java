package app.ui;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import lib.util.StreamedThread;

/**Ventana interna que ejecuta una tarea en un hilo aparte
y permite cancelarla.*/
public abstract class DbTaskDialog
extends BaseInternalFrame
{
    /**Texto estado.*/
    private StatusLabel statusLabel;
    /**Conexión propia de la tarea, si la hay. Se mantiene hasta que
    se cancele el proceso o concluya.*/
    Connection connection;
    /**Si la tarea debe abrir una conexión propia.*/
    boolean autoCommit;
    /**Para controlar un bucle principal, si se solicita cancelar
    se establece a false.*/
    volatile boolean running;
    ProgressTimer timer;
    final DbAction action;


    public DbTaskDialog(DbAction action)
    {
        this(action, true);
    }//constructor


    public DbTaskDialog(DbAction action, boolean commit)
    {
        super(action.getTitle());
        this.action= action;
        statusLabel= new StatusLabel(action);
        running= true;
        autoCommit= commit;
        timer= new ProgressTimer
            (this, action.getTitle());
        setFrameIcon(Icons.processIcon);
        // The frame is added to the session desktop here; TaskStarter shows it later.
        action.getSession().getDesktop().add(this);
        JComponent contentPane= (JComponent)getContentPane();
        contentPane.setBorder
            (new EmptyBorder(10, 12, 10, 12));
        contentPane.add(statusLabel, BorderLayout.CENTER);
        // Sizing pass, as in DbProcessDialog: a 50-character sample, or the title plus 12 'X' when
        // that is longer.
        String text= "12345678901234567890123456789012345678901234567890";
        if(text.length() < 12 + action.getTitle().length())
        {
            text= action.getTitle() + "XXXXXXXXXXXX";
        }
        statusLabel.setText(text);
        statusLabel.setFont(UiHelper.boldFont);
        pack();
        statusLabel.setText("...");
        // The task is not started here; execute() must run only after the subclass constructor has
        // set its own fields.
        UiHelper.invokeLaterAfter(4, new TaskStarter(this, action));
    }//constructor


    /**Lanza la tarea en un hilo cuya salida se muestra en la
    etiqueta de estado.*/
    void startTask()
    {
        // Each call starts another worker thread, so it must run only once.
        Runnable process= new TaskRunnable(this);
        StreamedThread t=
            new StreamedThread(process);
        t.setOutStream
            (new LabelPrintStream(statusLabel));
        t.setErrStream(getErrorOutput());
        t.start();
    }//startTask()


    public final Connection getConnection()
    {
        // Returns null when autoCommit is set and the own connection is not open yet or is already
        // closed.
        if(connection == null)
        {
            //Sin conexión propia abierta: la general, salvo si la
            //tarea usa una propia.
            return autoCommit?null:action.getSession().getConnection();
        }
        //Conexión propia de la tarea.
        return connection;
    }//getConnection()


    /**Cuerpo de la tarea; se ejecuta en un hilo aparte.*/
    public abstract void execute() throws SQLException;


    /**Para indicar que la tarea ya ha sido cancelada.*/
    public void cancel()
    {
        // Only clears the flag. execute() stops only if it polls isRunning(), and no commit
        // follows once running is false.
        this.running= false;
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
    public final boolean canClose()
    {
        // Always returns false; TaskCompletion closes the frame when the thread ends.
        if(running &&
            Dialogs.confirm(
                action.getSession(), action.getTitle(),
                "\u00bf Desea cancelar el proceso ?",
                " S\u00ed ", " No ", Dialogs.QUESTION
        ))
        {
            //No cierra la ventana, desactiva el proceso únicamente.
            cancel();
            // The rollback targets whatever connection the task is using at this moment, which may
            // be null.
            action.showCancelAfterDelay(getConnection(), statusLabel);
        }
        return false;
    }//canClose()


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
