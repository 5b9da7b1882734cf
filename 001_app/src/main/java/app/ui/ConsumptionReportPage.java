/*
 * Produces the spreadsheet export of the consumption report. The constructor writes a header row
 * whose columns depend on Modelo 347 and on invoice detail, and then each nextRow call writes one
 * line. Rows from createConsumptionQuery are either contact rows, with NOMBREF set, or invoice
 * rows. A contact row refreshes the cached contact fields, which are then repeated on the invoice
 * lines that follow.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.util.ValueEquality;

class ConsumptionReportPage extends RowSource {
	final ConsumptionReport owner;
	private SQLQuery query;
	private String tipo;
	private boolean is347;
	private Object nombreFiscal;
	private Object nombreComercial;
	private Object dni;
	private Object domicilio;
	private Object domicilio2;
	private Object codigoPostal;
	private Object poblacion;
	private Object provincia;
	private Object pais;
	private BigDecimal consumo;
	/**
	 * One slot for each tranche column Consumo T1 to T4, read and written only for Modelo 347.
	 */
	private BigDecimal consumoTramos[] = new BigDecimal[4];
	private BigDecimal efectivo;
	private BigDecimal transmision;
	private BigDecimal alquiler;
	private BigDecimal otros;

	public ConsumptionReportPage(ConsumptionReport owner, PrintContext export,
	Connection conn, Row params) throws IOException {
		super(export);
		this.owner = owner;
		// equalValues is used because LIQUIDACION holds an Integer or null.
		this.is347 = ValueEquality.equalValues(347, params.getValueByName("LIQUIDACION"));
		query = owner.createConsumptionQuery(conn, params);
		addCell("Tipo IVA");
		addCell("Nombre Fiscal");
		addCell("Nombre Comercial");
		addCell("DNI o CIF");
		addCell("Domicilio");
		addCell("Domicilio 2");
		addCell("Código Postal");
		addCell("Población");
		addCell("Provincia");
		addCell("País");
		if (is347) {
			for (int i = 1; i <= 4; ++i)
				addCell("Consumo T" + i);
		}
		addCell("Consumo");
		addCell("Efectivo");
		if (is347) {
			addCell("Transmisión");
			addCell("Alquiler");
			addCell("Otros");
		}
		// The seven invoice columns appear in the header only when invoice detail was asked for.
		if (params.getBooleanByName("FACTURAS")) {
			addCell("Año");
			addCell("Serie");
			addCell("Número");
			addCell("Fecha Registro");
			addCell("Documento");
			addCell("Fecha Documento");
			addCell("Importe Factura");
		}
		endRow();
	}
	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext())
			return false;
		// A row with NOMBREF is a contact and is consumed here. Without it, the previous contact's
		// cached values are written again ahead of the invoice.
		if (query.get("NOMBREF") != null) {
			String tipo = query.getString("TIPO");
			if ("R".equals(tipo))
				this.tipo = "Repercutido";
			else if ("S".equals(tipo))
				this.tipo = "Soportado";
			else
				this.tipo = "?";
			nombreFiscal = query.get("NOMBREF");
			nombreComercial = query.get("NOMBREC");
			dni = query.get("DNICIF");
			domicilio = query.get("DOMICILIO");
			domicilio2 = query.get("DOMICILIO2");
			codigoPostal = query.get("CPOSTAL");
			poblacion = query.get("POBLACION");
			provincia = query.get("PROVINCIA");
			pais = query.get("PAIS");
			consumo = query.getBigDecimal("CONSUMO");
			efectivo = query.getBigDecimal("EFECTIVO");
			if (is347) {
				for (int i = 0; i < 4; ++i)
					consumoTramos[i] = query.getBigDecimal("CONSUMO" + (i + 1));
				transmision = query.getBigDecimal("TRANSMISION");
				alquiler = query.getBigDecimal("ALQUILER");
				// otros is the remainder after transmission and rent, e.g. 1000 - (200 + 300) =
				// 500.
				otros = consumo.subtract(transmision.add(alquiler));
			}
			query.next();
		}
		addCell(tipo);
		addCell(nombreFiscal);
		addCell(nombreComercial);
		addCell(dni);
		addCell(domicilio);
		addCell(domicilio2);
		addCell(codigoPostal);
		addCell(poblacion);
		addCell(provincia);
		addCell(pais);
		if (is347) {
			for (int i = 0; i < 4; ++i)
				addCell(consumoTramos[i]);
		}
		addCell(consumo);
		addCell(efectivo);
		if (is347) {
			addCell(transmision);
			addCell(alquiler);
			addCell(otros);
		}
		// After a contact row is consumed, the next row is checked. If it is an invoice row (ANYO
		// set), it fills the line and is consumed, so a contact's first invoice shares the
		// contact's line.
		if (query.hasNext() && query.get("ANYO") != null) {
			addCell(query.get("ANYO"));
			addCell(query.get("SERIE"));
			addCell(query.get("NUMERO"));
			addCell(query.get("FECHAREG"));
			addCell(query.get("DOCUMENTO"));
			addCell(query.get("FECHADOC"));
			addCell(query.get("IMPORTEFAC"));
			query.next();
		}
		endRow();
		return true;
	}
}
