/*
 * Builds the dialog for the 340 export. The constructor fills the model's fields with defaults and
 * with the saved contact and phone, loads the period and choice options, and wires the listeners
 * that keep the periods and sequence fields consistent. It then registers Vat340Validator and lays
 * out the form. clearToDefaults restores the saved contact details after the base reset, and load
 * asks for a target file named after the chosen period and starts Vat340Export.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

// CLASE QUE CONSTRUYE E INICIA EL PANEL DE LA VENTANA
class Vat340Panel extends DbActionDialog
{
    final Vat340Model model;

	// Constructor
    Vat340Panel(Vat340Model model)// se pasa como argumento la clase Vat340Model
    {
        super(model);// constructor de la clase DbActionDialog
        this.model = model;// asigna el valor model a this.model
        // The year defaults to the exercise the session assigns to today's date.
        addDefault(model.year, model.session.getExerciseFor(new XDate()));
        
        model.contact.set(model.session.getVatParams().getContact());
        model.phone.set(model.session.getVatParams().getPhone());
        
        // Sequence 1 with both sequence fields locked matches the state DeclarationTypeListener340
        // sets for a new declaration.
        model.sequence.set(1);
        model.sequence.setEnabled(false);
        model.previousSequence.setEnabled(false);
    	
        addRequired(model.contact,"Contacto");
        addRequired(model.phone,"Teléfono");
        
        // Añade a un comboBox
        model.quarter.add("",null);
        // The blank entry with a null value lets the quarter stay empty; Vat340Validator accepts
        // that only if a month is chosen.
        model.quarter.addValueItem("Primer Trimestre","1T");
        model.quarter.addValueItem("Segundo Trimestre","2T");
        model.quarter.addValueItem("Tercer Trimestre","3T");
        model.quarter.addValueItem("Cuarto Trimestre","4T");

        // Añade a un comboBox
        model.month.add("",null);
        model.month.addValueItem("Enero","01");
        model.month.addValueItem("Febrero","02");
        model.month.addValueItem("Marzo","03");
        model.month.addValueItem("Abril","04");
        model.month.addValueItem("Mayo","05");
        model.month.addValueItem("Junio","06");
        model.month.addValueItem("Julio","07");
        model.month.addValueItem("Agosto","08");
        model.month.addValueItem("Septiembre","09");
        model.month.addValueItem("Octubre","10");
        model.month.addValueItem("Noviembre","11");
        model.month.addValueItem("Diciembre","12");
        
        // Each listener clears the opposite period box whenever its own box gets a value.
        model.quarter.addActionListener(new QuarterClearsMonthListener(this,model));
        model.month.addActionListener(new MonthClearsQuarterListener(this,model));

        model.supportType.finishInit();
        model.supportType.addItem("Telemático","T");
        model.supportType.addItem("DVD","C");
        
        model.declarationType.finishInit();
        model.declarationType.add("Nueva",null);
        // The stored codes are two characters long, with the letter and the space in opposite
        // places for the two types; only "Nueva" has a null value.
        model.declarationType.addItem("Complementaria","C ");
        model.declarationType.addItem("Sustitutiva"," S");
        
        model.declarationType.addChangeListener(new DeclarationTypeListener340(this,model));
        
        showResult(new Vat340Validator(this,this,model));

        syncBorder();
    }

    @Override
    public void clearToDefaults() throws SQLException
    {
        super.clearToDefaults();
       
        // Vat340Export saves the contact and phone into the VAT parameters after each run, so
        // reloading them here brings back the last values used.
        model.contact.set(model.session.getVatParams().getContact());
        model.phone.set(model.session.getVatParams().getPhone());
    }

    /**
    * Construye el formulario con los campos del modelo y lo añade a la ventana.
    */
    private void syncBorder() {
        GridFormPanel p = new GridFormPanel();
        p.addLabeledRow("Ejercicio:",model.year);
        p.addLabeledRow("Periodo Trimestral:",model.quarter );
        p.addLabeledRow("Periodo Mensual:",   model.month);
    
        p.addVerticalSpace(6);
        p.addLabeledRow("Tipo Soporte:",model.supportType);
        p.addLabeledRow("Tipo Declaración:",model.declarationType);
        
        p.addVerticalSpace(6);
        // The sequence and the previous sequence share one row.
        p.addLabeledText("Nº Secuencia:",model.sequence," Anterior:");
        p.addComponent(model.previousSequence);

        p.addLabeledRow("Contacto:",model.contact);
        p.addLabeledRow("Teléfono:",model.phone);
        
        getContentPane().add(p);
    }

    /**
    * Exportar.
    */
    @Override
    public void load()
    {
        // The quarter takes precedence when naming the file: quarter "2T" gives IVA340-2T.txt, and
        // month "05" with no quarter gives IVA340-05.txt.
        String periodString = (String) model.quarter.get();
        if (periodString == null)
            periodString = (String) model.month.get();

        FileDialogHelper fileDialog = new FileDialogHelper();
        fileDialog.setTitle("Liquidación IVA - Modelo 340");
        fileDialog.setFileName("IVA340-" + periodString + ".txt");
        
        if (fileDialog.showSaveDialogConfirmed(getApp())) 
        {
            requestClose();
            new Vat340Export(model,fileDialog.getFileWithExtension());
        }
    }
}
