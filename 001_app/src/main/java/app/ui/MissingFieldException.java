/*
 * SQLException whose Spanish message says the named field is required.
 */
package app.ui;

import java.sql.SQLException;

public class MissingFieldException extends SQLException
{
	public MissingFieldException(String fieldName)
	{
		super("Es necesario introducir: " + fieldName);
	}
}
