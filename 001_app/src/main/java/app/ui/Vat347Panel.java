package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

/**
 * CLASE QUE CONSTRUYE E INICIA EL PANEL DE LA VENTANA
 */
class Vat347Panel extends DbActionDialog
{
    final Vat347Model model;

	/**
	 * Constructor
	 */
    Vat347Panel(Vat347Model model)// se pasa como argumento la clase Vat347Model
    {
        super(model);// constructor de la clase DbActionDialog
        this.model = model;// asigna el valor model a this.model
        // The fiscal year defaults to the session's exercise for today's date.
        addDefault(model.year, model.session.getExerciseFor(new XDate()));
        
        model.contact.set(model.session.getVatParams().getContact());
        model.phone.set(model.session.getVatParams().getPhone());

        
        // A new declaration always uses sequence 1, so both sequence fields start disabled.
        // DeclarationTypeListener347 enables them for the other declaration types.
        model.sequence.set(1);
        model.sequence.setEnabled(false);
        model.previousSequence.setEnabled(false);
    	
        addRequired(model.contact,"Contacto");
        addRequired(model.phone,"Teléfono");
        
        // Asignamos las opciones con su texto y su valor
        
        model.supportType.finishInit(); // Finaliza la creacion de un grupo de opciones.
        model.supportType.addItem("Telemático","T");
        model.supportType.addItem("CD","C");
        
        model.declarationType.finishInit();// Finaliza la creacion de un grupo de opciones.
        // The null value of "Nueva" is what marks a new declaration for the listener and the
        // validator.
        model.declarationType.add("Nueva",null);// Añade un elemento con key-value
        // Both codes are two characters, with the space on opposite sides. They go to INF_IVA_347
        // unchanged, so keep the spacing.
        model.declarationType.addItem("Complementaria","C ");
        model.declarationType.addItem("Sustitutiva"," S");
        
        model.declarationType.addChangeListener(new DeclarationTypeListener347(this,model));
        
        // "Sin Efectivo" is sent to the procedure as a null parameter.
        model.cashBasis.add("Sin Efectivo",null); // Añade un elemento con key-value
        model.cashBasis.addItem("Según Forma de Pago","F");
        model.cashBasis.addItem("Según Cobros","C");
        
        showResult(new Vat347Validator(this,this,model)); // Comprueba si los datos son todos correctos

        syncBorder();
    }

    @Override
    public void clearToDefaults() throws SQLException
    {
        super.clearToDefaults();
       
        // Contact and phone are refilled from the VAT parameters, which Vat347Export updates with
        // the values last exported.
        model.contact.set(model.session.getVatParams().getContact());
        model.phone.set(model.session.getVatParams().getPhone());
    }

    /**
    * Construye el formulario con los campos del modelo y lo añade a la ventana.
    */
    private void syncBorder() {
        GridFormPanel p = new GridFormPanel();
        p.addLabeledRow("Ejercicio:",model.year);
    
        p.addVerticalSpace(6);
        p.addLabeledRow("Tipo Soporte:",model.supportType);
        p.addLabeledRow("Tipo Declaración:",model.declarationType);
        
        p.addVerticalSpace(6);
        p.addLabeledText("Nº Secuencia:",model.sequence," Anterior:");
        p.addComponent(model.previousSequence);
        p.addLabeledRow("Efectivo:",model.cashBasis);
        p.addLabeledRow("Contacto:",model.contact);
        p.addLabeledRow("Teléfono:",model.phone);
        
        p.addVerticalSpace(6);
        p.addLabeledRow("",model.excludeNote);

        getContentPane().add(p);
    }

    /**
     * Exportar.
     */
    @Override
    public void load()
    {
        FileDialogHelper fileDialog = new FileDialogHelper();
        fileDialog.setTitle("Liquidación IVA - Modelo 347");
        // This form has no period, so the suggested file name is always the same.
        fileDialog.setFileName("IVA347.txt");

        if (fileDialog.showSaveDialogConfirmed(getApp())){
            // The dialog closes before the export task starts. Cancelling the save dialog leaves
            // it open.
            requestClose();
            new Vat347Export(model,fileDialog.getFileWithExtension());
        }
    }
}
