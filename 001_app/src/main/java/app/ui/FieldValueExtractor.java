/*
 * Converter that turns a Row into the value of one named column.
 */
package app.ui;

import lib.util.Converter;

class FieldValueExtractor implements Converter
{
	final String columnName;
	final BrowsePanel owner;

	/* Constructor */

	FieldValueExtractor(BrowsePanel owner, String columnName)
	{
		this.owner = owner;
		this.columnName = columnName;
	}

	/* Public methods */

	@Override
	public Object convert(Object obj)
	{
		// The input must be a Row, or the cast fails.
		return ((Row) obj).getValueByName(columnName);
	}
}
