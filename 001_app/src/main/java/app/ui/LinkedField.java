/*
 * Binds one column of a row to a lookup dialog, so its value can be loaded directly or picked
 * through a search. Either path then refreshes the dialog's foreign keys and reruns the field's
 * validators.
 */
package app.ui;

import java.sql.SQLException;

/**
 * Campo asociado a un directorio.
 */
class LinkedField extends BaseField
	{
	LookupDialog rule;

	private boolean permitirNuevos;
	
	final DbDialog propietario;

	LinkedField(DbDialog propietario, String columns, NavigationKeys acceso,
			SortedCursor transacción, Row r, LookupDialog rule, boolean permitirNuevos)
		{
		super(propietario, columns, acceso, true, false, false,
			transacción, rule.getDescription(), r, rule.getSelectedRow(),
			rule.getColumnValue(columns), rule.getName(), rule.getWhereClause());

		this.propietario = propietario;
		this.rule = rule;
		this.permitirNuevos = permitirNuevos;
		}

	@Override
	public void loadValue() throws SQLException
		{
		super.loadValue();
		
		propietario.runForeignKeys();
		afterLookup();
		}

	@Override
	public void runFifth() throws SQLException
		{
		// New entries may be created in the lookup only when permitirNuevos is set.
		rule.search(getName(), getData(), permitirNuevos);
		if (rule.isAccepted())
			{ 
			// Nothing more happens for a cancelled search; an accepted one reruns the foreign
			// keys.
			propietario.commitTask();
			afterLookup();
			}
		}

	void afterLookup()
		{
		// Only a CodeTextField holder has validators to run.
		lib.util.Holder p = getData().holderOf(getName());
		// Only a CodeTextField holder has validators to run.
		if (!(p instanceof CodeTextField))
			return;

		CodeTextField l = (CodeTextField)p;
		l.runValidators(false);
		}
	}
