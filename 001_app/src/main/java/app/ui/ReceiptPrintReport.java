package app.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import lib.util.XArray;

/**
 * Receipt printing report.
 */
public class ReceiptPrintReport extends ReportBase
{
  /**
   * A TreeSet keeps receipts sorted and drops duplicates, so elements must be mutually comparable.
   * All access holds the set's lock.
   */
  private final Set receipts = new TreeSet();
  AccountingParams context;

  /**
   * Creates a new <code>ReceiptPrintReport</code>.
   */
  public ReceiptPrintReport(Application f, AccountingParams c)
  {
    super(f, "Impresi\u00f3n de Recibos");
    context = c;
 
    new ReceiptPrintFrame(this);
  }

 
  /**
   * {@inheritDoc}
   */
  @Override
  public ReportThread createRunner(Row d) throws SQLException
  {
    // For layout and structure information.
    Row formatDefinition = new Row();

    // The loader fills formatDefinition, and it must run before the page values are read.
    new ReceiptFormatLoader(this, this, d, formatDefinition).execute();
    Dimension pageSize = new Dimension(
      PrintLayout.toPoints(formatDefinition.getIntByName("PAGANCHURA")),
      PrintLayout.toPoints(formatDefinition.getIntByName("PAGALTURA")));
    // Insets take top, left, bottom, right. These are the SUP, IZQ, INF and DER margins.
    Insets margins = new Insets(
      PrintLayout.toPoints(formatDefinition.getIntByName("PAGMARSUP")),
      PrintLayout.toPoints(formatDefinition.getIntByName("PAGMARIZQ")),
      PrintLayout.toPoints(formatDefinition.getIntByName("PAGMARINF")),
      PrintLayout.toPoints(formatDefinition.getIntByName("PAGMARDER")));

    return new ReceiptPrintSettings(this, d, pageSize, margins, formatDefinition);
  }
 

  /**
   * Añade un recibo al conjunto de recibos para imprimir.
   *
   * @param r
   *   El recibo.
   */
  void addReceipt(Object r)
  {
    synchronized (receipts)
    {
      receipts.add(r);
    }
  }
 
  /**
   * Indica si hay recibos para imprimir.
   */
  final boolean hasReceipts()
  {
    synchronized (receipts)
    {
      return !receipts.isEmpty();
    }
  }
 
  /**
   * Devuelve una copia de la lista de recibos.
   */
  final ArrayList getReceipts()
  {
    synchronized (receipts)
    {
      // A new XArray is built under the lock, so callers do not iterate the shared set.
      return new XArray(receipts);
    }
  }

  /**
   * Vacía la lista de recibos.
   */
  final void clearReceipts()
  {
    synchronized (receipts)
    {
      receipts.clear();
    }
  }
}
