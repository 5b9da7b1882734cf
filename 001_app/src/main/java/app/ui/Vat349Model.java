package app.ui;

/**
 * CLASE QUE MANEJA LOS DATOS X COMPONENTES DEL APP ACTION
 */
public class Vat349Model extends DbAction // se extiende de la clase DbAction
{
    CodeTextField year        = new IntegerField(4);
    CodeTextField sequence    = new IntegerField(4,false);
    CodeTextField previousSequence = new IntegerField(4,false);
    CodeTextField contact     = new CodeTextField(40);
    CodeTextField phone       = new IntegerField(9,false);
    KeyboardComboBox period   = new KeyboardComboBox();
    BoundCheckBox bimonthly = new BoundCheckBox("Bimensual");
    ChoiceGroup supportType   = new ChoiceGroup(false);
    ChoiceGroup declarationType = new ChoiceGroup(false);

    
    AccountingParams session;

    public Vat349Model(Application mainFrame, AccountingParams session)
    {
    	// Establecemos el padre y el titulo de la ventana
        super(mainFrame,"Liquidación IVA - Modelo 349");
        // The session must be set before the panel is created, because the Vat349Panel constructor
        // reads it for the year, contact and phone.
        this.session = session;
        // The panel builds and shows the dialog. Nothing else keeps a reference to it.
        new Vat349Panel(this);  //Crea un nuevo objeto de la clase Vat349Panel
    }
}
