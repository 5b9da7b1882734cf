/*
 * Collects a company code and the name of a database to import, both marked required. After the
 * user accepts a warning, it closes and passes both values to an import task.
 */
package app.ui;

class ImportDialog extends DbActionDialog
	{
	private CodeTextField empresa, centro;
	
	private CodeTextField nombreBd;

	final ImportDatabaseDialog propietario;
	
	ImportDialog(ImportDatabaseDialog propietario)
		{
		super(propietario);
		this.propietario = propietario;
		empresa = new IntegerField(4);
		centro = new CodeTextField(40);
		
		nombreBd = new CodeTextField(40);
		
		// Only the company and database name are bound into the row; centro is placed beside the
		// company field in the form.
		Row s = getBindings();
		s.addColumn("EMPRESA", empresa);
		s.addColumn("NOMBRE", nombreBd);
		
		addUniqueKey(empresa, centro, "EMPRESAS", "Empresa");
		
		String iBd = "Nombre de la base de datos a importar";
		addRequired(empresa, "Empresa");
		addRequired(nombreBd, iBd);
		
		FormPanel formulario = new FormPanel();
		formulario.addTextRow("Empresa:");
		formulario.addComponentRow(empresa);
		formulario.addComponent(centro);
		formulario.addTextRow(iBd + ':');
		formulario.addComponentRow(nombreBd);
		getContentPane().add(formulario);
		}
	
	@Override
	public void load()
		{
		// If the user declines, the method returns with the dialog open and no import task
		// created.
		if (!Dialogs.confirm(getApp(), propietario.getTitle(),
			"Se va a proceder a la importación de una base de datos.\n\n" +
			"La base de datos a importar debe estar actualizada a" +
			" la misma versión que el programa.\n\n" +
			"¿ Desea continuar ?",
			"Sí", "No", Dialogs.WARNING))
		  return;
		// The dialog is closed before the import task is created.
		requestClose();
		new ImportTask(ImportDialog.this, empresa.get(), nombreBd.get());
		}
	}
