package app.ui;

/*Superclase de cuadro de diálogo asociado, por eso comprueba si ya tiene
asignado uno.*/
public class DbActionDialog
extends RecordFrame
{
    final DbAction action;

    public DbActionDialog(DbAction action)
    {
        super(action.getSession(), action.getTitle());
        this.action= action;
        setFrameIcon(Icons.processDialogIcon);
        setRefreshOnLoad(false);
        // Only the first dialog built for an action is registered; later ones leave it unchanged.
        if(action.dialog == null)
            action.dialog= this;
    }//constructor
}//class
