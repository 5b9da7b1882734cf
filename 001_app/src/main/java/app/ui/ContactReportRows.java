/*
 * Writes the contacts listing as rows of cells. The constructor works out which optional column
 * groups apply, runs the same query as the printed listing and writes the header. Each nextRow
 * call then writes the current record and advances the cursor. Header and record groups are
 * emitted in the same order under the same flags, so the cells line up with their headings.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Export writer. The constructor writes the header row, and each nextRow call writes one record
 * until it returns false.
 */
class ContactReportRows extends RowSource
{
  private SQLQuery rows;
  private boolean hasTypeColumns, isClientOrSupplier, hasRepresentative, hasObservations;

  final ContactsReport report;


  ContactReportRows (ContactsReport report, PrintContext pc, Connection dbCon,
                     Row params)
   throws IOException
  {
    super (pc);
    this.report = report;

    String contType = params.getStringByName ("CONTIP");

    // Creditors count here too: C, P and A are the three types that buildQuery joins with their
    // own detail table and payment forms.
    isClientOrSupplier = "C".equals (contType) ||
                         "P".equals (contType) ||
                         "A".equals (contType);
    // These flags must mirror buildQuery's branches so that every name read in nextRow was
    // selected.
    hasTypeColumns = report.groupByType && isClientOrSupplier;
    hasRepresentative = report.groupByType && "C".equals (contType);
    // Example: clients with grouping and observations give 2 type columns, 18 base columns, 3
    // payment columns, 2 representative columns and 1 observation column, 26 in all; banks without
    // observations give only the 18.
    hasObservations = params.getBooleanByName ("OBSERV");

    rows = report.buildQuery (dbCon, params);

    // Column headers
    if (hasTypeColumns)
    {
      addCell ("Tipo");
      addCell ("Nombre Tipo");
    }
    addCell ("Código");
    addCell ("Nombre Fiscal");
    addCell ("Nombre Comercial");
    addCell ("Domicilio");
    addCell ("Domicilio 2");
    addCell ("Código Postal");
    addCell ("Población");
    addCell ("Provincia");
    addCell ("Código País");
    addCell ("País");
    addCell ("DNI/CIF");
    addCell ("Error DNI/CIF");
    addCell ("Teléfono 1");
    addCell ("Teléfono 2");
    addCell ("Fax");
    addCell ("e-mail");
    addCell ("Web");
    addCell ("Contacto");
    if (isClientOrSupplier)
    {
      addCell ("Forma Pago");
      addCell ("Nombre Forma Pago");
      addCell ("Tipo Forma Pago");
    }
    if (hasRepresentative)
    {
      addCell ("Representante");
      addCell ("Nombre Representante");
    }
    if (hasObservations)
      addCell ("Observaciones");
    endRow ();
  }


  @Override
  public boolean nextRow () throws IOException
  {
    // The current record is written before the cursor moves, so the first call writes the record
    // the query starts on; once the query is exhausted the method returns false.
    if (!rows.hasNext ())
      return false;

    if (hasTypeColumns)
    {
      // Qualified names such as C.TIPOG and T.NOMBRE are read as they appear in the SELECT list,
      // which keeps the three NOMBRE columns apart.
      addCell (rows.get ("C.TIPOG"));
      addCell (rows.get ("T.NOMBRE"));
    }
    addCell (rows.get ("CODIGO"));
    addCell (rows.get ("NOMBREF"));
    addCell (rows.get ("NOMBREC"));
    addCell (rows.get ("DOMICILIO"));
    addCell (rows.get ("DOMICILIO2"));
    addCell (rows.get ("CPOSTAL"));
    addCell (rows.get ("POBLACION"));
    addCell (rows.get ("PROVINCIA"));
    addCell (rows.get ("CODPAIS"));
    addCell (rows.get ("PAIS"));
    // Read once as a string, so the same value fills the DNI/CIF cell and is checked for the error
    // column. That column gets X when isValidDocument rejects the value and stays empty otherwise.
    String dnicif = rows.getString ("DNICIF");
    addCell (dnicif);
    // Mark the invalid tax identifiers
    addCell (ValidatedTextField.isValidDocument (dnicif) ? null : "X");
    addCell (rows.get ("TELEFONO1"));
    addCell (rows.get ("TELEFONO2"));
    addCell (rows.get ("FAX"));
    addCell (rows.get ("EMAIL"));
    addCell (rows.get ("WEB"));
    addCell (rows.get ("CONTACTO"));
    if (isClientOrSupplier)
    {
      addCell (rows.get ("C.FORMAPAGO"));
      addCell (rows.get ("FP.NOMBRE"));
      addCell (rows.get ("FT.NOMBRE"));
    }
    if (hasRepresentative)
    {
      addCell (rows.get ("C.REPRESENTANTE"));
      addCell (rows.get ("R.NOMBREF"));
    }
    if (hasObservations)
      addCell (rows.get ("OBSERV"));

    endRow ();
    rows.next ();
    return true;
  }

}
