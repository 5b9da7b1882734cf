/*
 * The dialog kinds. copyValues returns a new array that callers may change.
 */
package app.ui;

//Tipos de diálogo
public enum MessageType 
{
	MENSAJE, INFORMACION, PREGUNTA, PELIGRO, ERROR;

	public static MessageType []copyValues() 
	{
		return values().clone();
	}
}
