/*
 * Builds the dialog for the 349 export. The constructor sets defaults and the saved contact
 * details, fills the single period box with months, quarters and a yearly entry, and wires
 * PeriodItemListener349 to the bimonthly box and DeclarationTypeListener349 to the sequence
 * fields. It then registers Vat349Validator and lays out the form. clearToDefaults reloads the
 * saved contact and phone, and load asks for a target file and starts Model349Export with it.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

// CLASE QUE CONSTRUYE E INICIA EL PANEL DE LA VENTANA
class Vat349Panel extends DbActionDialog
{
    final Vat349Model model;

	// Constructor
    Vat349Panel(Vat349Model model)// se pasa como argumento la clase Vat349Model
    {
        super(model);// constructor de la clase DbActionDialog
        this.model = model;// asigna el valor model a this.model
        // The year defaults to the exercise the session assigns to today's date.
        addDefault(model.year, model.session.getExerciseFor(new XDate()));
        
        model.contact.set(model.session.getVatParams().getContact());
        model.phone.set(model.session.getVatParams().getPhone());
        
        // Sequence 1 with both sequence fields locked matches the state DeclarationTypeListener349
        // sets for a new declaration.
        model.sequence.set(1);
        model.sequence.setEnabled(false);
        model.previousSequence.setEnabled(false);
    	
        addRequired(model.contact,"Contacto");
        addRequired(model.phone,"Teléfono");
        
        // Añade a un comboBox
        model.period.addValueItem("Enero","01");
        model.period.addValueItem("Febrero","02");
        model.period.addValueItem("Marzo","03");
        model.period.addValueItem("Abril","04");
        model.period.addValueItem("Mayo","05");
        model.period.addValueItem("Junio","06");
        model.period.addValueItem("Julio","07");
        model.period.addValueItem("Agosto","08");
        model.period.addValueItem("Septiembre","09");
        model.period.addValueItem("Octubre","10");
        model.period.addValueItem("Noviembre","11");
        model.period.addValueItem("Diciembre","12");
        
        // Añadimos los trimestres
        model.period.addValueItem("Trimestre 1º","1T");
        model.period.addValueItem("Trimestre 2º","2T");
        model.period.addValueItem("Trimestre 3º","3T");
        model.period.addValueItem("Trimestre 4º","4T");
        
        // Unlike the 340 form, this period box has no blank entry. Months use two-digit codes,
        // quarters use 1T to 4T, and the whole year uses 0A.
        model.period.addValueItem("Anual","0A"); // Añadimos el periodo anual
        model.period.addItemListener(new PeriodItemListener349(this,model));
        // The box starts disabled; PeriodItemListener349 enables it only when February, May,
        // August or November is selected.
        model.bimonthly.setEnabled(false);

        model.supportType.finishInit();
        model.supportType.addItem("Telemático","T");
        model.supportType.addItem("CD","C");
        
        model.declarationType.finishInit();
        model.declarationType.add("Nueva",null);
        // The stored codes are two characters long, with the letter and the space in opposite
        // places for the two types; only "Nueva" has a null value.
        model.declarationType.addItem("Complementaria","C ");
        model.declarationType.addItem("Sustitutiva"," S");
        
        model.declarationType.addChangeListener(new DeclarationTypeListener349(this,model));
        
        showResult(new Vat349Validator(this,this,model));

        syncBorder();
    }

    /**
    * Construye el formulario con los campos del modelo y lo añade a la ventana.
    */
    private void syncBorder() {
        GridFormPanel p = new GridFormPanel();
        p.addLabeledRow("Ejercicio:",model.year);
        p.addLabeledRow("Periodo:",model.period);
        p.addText(" ");
        // The bimonthly box is placed on its own after a blank text cell, below the period row.
        p.addComponent(model.bimonthly);
        
        p.addVerticalSpace(6);
        p.addLabeledRow("Tipo Soporte:",model.supportType);
        p.addLabeledRow("Tipo Declaración:",model.declarationType);
        
        p.addVerticalSpace(6);
        p.addLabeledText("Nº Secuencia:",model.sequence," Anterior:");
        p.addComponent(model.previousSequence);
        
        p.addLabeledRow("Contacto:",model.contact);
        p.addLabeledRow("Teléfono:",model.phone);

        getContentPane().add(p);
    }
    
    @Override
    public void clearToDefaults() throws SQLException
    {
        super.clearToDefaults();
       
        // The export saves these values in the VAT parameters, so reloading them after the base
        // reset brings back the last ones used.
        model.contact.set(model.session.getVatParams().getContact());
        model.phone.set(model.session.getVatParams().getPhone());
    }



    /**
     * Boton aceptar
     */
    @Override
    public void load()
    {
        FileDialogHelper fileDialog = new FileDialogHelper();
        fileDialog.setTitle("Liquidación IVA - Modelo 349");
        // Unlike the 340 form, the default file name is fixed and does not include the period.
        fileDialog.setFileName("IVA349.txt");

        if (fileDialog.showSaveDialogConfirmed(getApp())) 
        {
            requestClose();
            new Model349Export(model,fileDialog.getFileWithExtension());
        }
    }
}
