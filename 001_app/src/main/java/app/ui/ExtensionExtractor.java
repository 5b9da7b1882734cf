/*
 * Grid converter that reads a row's file-name column and returns its extension.
 */
package app.ui;

import lib.util.Converter;

/**
 * Convertidor que extrae la extensión del nombre del documento.
 */
class ExtensionExtractor implements Converter {

	ExtensionExtractor(DocumentForm owner, String fileNameColumn) {
		this.owner = owner;
		this.columnName = fileNameColumn;
	}

	@Override
	public Object convert(Object argument) {
		Row record = (Row)argument;
		String fileName = record.getStringByName(columnName);
		// Uses the last dot, so "a.tar.gz" gives "gz"; a name with no dot gives null.
		int dotPos = fileName.lastIndexOf('.');
		if (dotPos == -1)
			return null;
		return fileName.substring(dotPos + 1);
	}

	private DocumentForm owner;
	private String columnName;

}
