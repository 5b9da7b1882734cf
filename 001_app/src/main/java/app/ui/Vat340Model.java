package app.ui;

// CLASE QUE MANEJA LOS DATOS X COMPONENTES DEL APP ACTION
public class Vat340Model extends DbAction
{
    CodeTextField year        = new IntegerField(4);
    CodeTextField sequence    = new IntegerField(4,false);
    CodeTextField previousSequence = new IntegerField(4,false);
    CodeTextField contact     = new CodeTextField(40);
    CodeTextField phone       = new IntegerField(9,false);
    KeyboardComboBox quarter  = new KeyboardComboBox();
    KeyboardComboBox month    = new KeyboardComboBox();
    ChoiceGroup supportType   = new ChoiceGroup(false);
    ChoiceGroup declarationType = new ChoiceGroup(false);


    
    AccountingParams session;

    public Vat340Model(Application mainFrame, AccountingParams session)
    {
    	// Establecemos el padre y el titulo de la ventana
        super(mainFrame,"Liquidación IVA - Modelo 340");
        // The session must be set before the panel is created, because the Vat340Panel constructor
        // reads it.
        this.session = session;
        // The panel builds and shows the dialog. Nothing else keeps a reference to it.
        new Vat340Panel(this);  //Crea un nuevo objeto de la clase Vat340Panel
    }
}
