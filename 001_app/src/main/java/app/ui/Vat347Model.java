package app.ui;

// CLASE QUE MANEJA LOS DATOS X COMPONENTES DEL APP ACTION
public class Vat347Model extends DbAction
{
    CodeTextField year        = new IntegerField(4);
    CodeTextField sequence    = new IntegerField(4,false);
    CodeTextField previousSequence = new IntegerField(4,false);
    CodeTextField contact     = new CodeTextField(40);
    CodeTextField phone       = new IntegerField(9,false);
    ChoiceGroup supportType   = new ChoiceGroup(false);
    ChoiceGroup declarationType = new ChoiceGroup(false);
    ChoiceGroup cashBasis     = new ChoiceGroup(false);
    BoundCheckBox excludeNote = new BoundCheckBox("Excluir facturas con fecha de documento de otro ejercicio.");
    
    AccountingParams session;

    public Vat347Model(Application mainFrame, AccountingParams session)
    {
    	// Establecemos el padre y el titulo de la ventana
        super(mainFrame,"Liquidación IVA - Modelo 347");
        // The session must be set before the panel is created, because the Vat347Panel constructor
        // reads it for the year, contact and phone.
        this.session = session;
        // The panel builds and shows the dialog. Nothing else keeps a reference to it.
        new Vat347Panel(this);  //Crea un nuevo objeto de la clase Vat347Panel 
    }
}
