/*
 * Produces the fixed-width records of model 340 for a month or quarter as return rows, one for
 * each call to next. run reads the declarant data and period, computes the period dates and starts
 * the register reader on issued invoices (IVAREP). Each next call turns one register row into a
 * 500-character detail record and moves on to received invoices (IVASOP) when the issued ones run
 * out. After both registers, next writes one summary record with the detail count and amount
 * totals. repSop holds the phase: true for issued, false for received, null when finished.
 */
package apl.cont.call;

import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_IVA_340 extends INF_IVA_34X
{
  private String empresa, cif, tipoDecl, tipoCompl;
  private String nombreSocial, mes, trimestre;
  private Integer anyo, numSop, iNumSop;
  private XDate fechaIni, fechaFin;

  private SQLRow row;
  private XDate fechaReg, fechaOp;
  private Integer tipoNif, ticketIni, ticketFin;
  private String dni, pais, idFac, operacion, tipoFac;
  private INF_IVA_REGISTRO reg;
  private Boolean repSop;
  /**
   * Number of detail records written, reported in the summary record.
   */
  private int numExpedidos;
  /**
   * Running sums of base, tax and base plus tax over all detail records, used by the summary.
   */
  private BigDecimal tIms, tIis, tIv;
  
  /**
   * Expects eleven arguments in this order, with either trimestre or mes set but not both. reset
   * runs first so counters and totals from a previous call start at zero.
   */
  public void run(XArray args) throws SQLException
  {
    reset();
    Iterator it= args.iterator();
    empresa= (String)it.next();
    cif= (String)it.next();
    anyo= (Integer)it.next();
    trimestre= (String)it.next();
    mes= (String)it.next();
    tipoDecl= (String)it.next();
    tipoCompl= (String)it.next();
    numSop= (Integer)it.next();
    iNumSop= (Integer)it.next();
    contact= (String)it.next();
    phone= (Integer)it.next();
    assert !it.hasNext();

    computePeriodStart();
    computePeriodEnd();
    saveContact();
    runRegistry(fechaIni,fechaFin,"IVAREP");
  }

  protected void reset()
  {
    super.reset();
    row= null;
    fechaReg= fechaOp= null;
    tipoNif= ticketIni= ticketFin= null;
    nombreSocial= dni= pais= idFac= null;
    operacion= tipoFac= null;
    repSop= true;
    numExpedidos= 0;
    tIms= tIis= tIv= CTES.CERO;
  }

  /**
   * Quarter codes '1T' to '4T' map to Calendar's zero-based months 0, 3, 6 and 9. Otherwise mes is
   * a two-digit month, so '05' becomes index 4, the first of May.
   */
  private void computePeriodStart()
  {
    GregorianCalendar gc= new GregorianCalendar();
    
    if (trimestre!=null)
    {
      assert mes==null;
      if (trimestre.equals("1T"))
        gc.set(anyo.intValue(),0,1);
      else if (trimestre.equals("2T"))
        gc.set(anyo.intValue(),3,1);
      else if (trimestre.equals("3T"))
        gc.set(anyo.intValue(),6,1);
      else if (trimestre.equals("4T"))
        gc.set(anyo.intValue(),9,1);
      else
        throw new AssertionError();
    }
    else
    {
      assert mes.length()==2;
      gc.set(anyo.intValue(),Integer.parseInt(mes)-1,1);
    }
    
    fechaIni= new XDate(gc);
  }

  /**
   * Adds three months or one, then steps back a day: a start of 1 April gives 1 July and then 30
   * June.
   */
  private void computePeriodEnd()
  {
    GregorianCalendar gc= new GregorianCalendar();
    
    gc.setTime(fechaIni);
    if (trimestre!=null)
    {
      assert mes==null;
      gc.add(Calendar.MONTH,+3);
    }
    else
    {
      assert mes!=null;
      gc.add(Calendar.MONTH,+1);
    }

    gc.add(Calendar.DAY_OF_MONTH,-1);
    fechaFin= new XDate(gc);
  }

  private void runRegistry(XDate fechaIni, XDate fechaFin, String tabla)
    throws SQLException
  {
    // The registry reader is created once and reused for both registers and for later runs.
    if (reg==null)
    { reg= new INF_IVA_REGISTRO();
      reg.init(this);
    }
    reg.run(fechaIni,fechaFin,tabla,false);
  }

  /**
   * The fields are refreshed only when the row has a FECHA, while the result depends only on
   * whether a row came back.
   */
  private boolean moreRows()
  {
    row= reg.next();
    if (row!=null && !row.isNull("FECHA"))
    {
      fechaReg= row.getDate("FECHA");
      fechaOp= row.getDate("FECHAOPE");
      // A contact without document type reads as 0, as getInt gives in INF_IVA_347.
      tipoNif= Integer.valueOf(row.getInt("TIPONIF"));
      dni= row.getString("DNICIF");
      pais= row.getString("CODPAIS");
      nombreSocial= row.getString("NOMBRE");
      tipoFac= row.getString("TIPOFAC");
      operacion= row.getString("TIPOPER");
      idFac= row.getString("IDFACTURA");
      ticketIni= row.getInteger("TICKETINI");
      ticketFin= row.getInteger("TICKETFIN");

      // For document type 2 a leading country code is stripped from the identifier, ignoring case:
      // country 'FR' with 'fr123' gives '123'.
      if (tipoNif.intValue()==2)
      {
        if (pais!=null && dni!=null && dni.toUpperCase().startsWith(pais.toUpperCase()))
          dni= dni.substring(pais.length());
      }
    }
    return row!=null;
  }
  
  /**
   * Writes the 235-character part shared by issued and received records. For a type 1 document the
   * identifier fills the 9-character slot and the 20-character foreign block is blank. Other types
   * leave the slot blank and fill 2 + 15 + 3 characters, so the width is the same either way.
   */
  private void writeDetail(String tabla) throws SQLException
  {
    String inmueble;

    ++numExpedidos;
    recordBuffer.setLength(0);
    writeNumber(2,1);
    writeNumber(340,3);
    writeNumber(anyo,4);
    writeTaxId(null,cif,9);
    
    if (tipoNif.intValue()==1)
      writeTaxId(null,dni,9);
    else
      writeTaxId(null,null,9);

    writeTaxId(null,null,9);
    writeText(nombreSocial,40);

    writeText(pais,2);
    writeNumber(tipoNif,1);
    if (tipoNif.intValue()==1)
      writeTaxId(null,null,20);
    else
    {
      if (tipoNif.intValue()==2)
        writeText(pais,2);
      else
        writeText((Object)null,2);
      writeTaxId(pais,dni,15);
      writeText((Object)null,3);
    }

    if (tabla.equals("IVAREP")) writeText("E",1);
    else { assert tabla.equals("IVASOP"); writeText("R",1); }
    
    inmueble= row.getString("INMUEBLE");
    if (tabla.equals("IVAREP") && inmueble!=null && "A".equals(inmueble))
      writeText("R",1);
    else if (tipoFac.equals("T"))
    {
      if (ticketFin!=null && ticketIni!=null && !ticketFin.equals(ticketIni))
        writeText("B",1);
      else writeText("J",1);
    }
    else if (tipoFac.equals("R") || tipoFac.equals("X"))
      writeText("D",1);
    else if (tabla.equals("IVASOP") && operacion.equals("I"))
    {
      if (row.getBoolean("ISP"))
        writeText("I",1);
      else writeText("P",1);
    }
    else writeText((Object)null,1);
    
    writeNumber(Integer.valueOf(fechaReg.getInt()),8);
    writeNumber(Integer.valueOf(fechaOp.getInt()),8);

    writeAmount(getAmount("IVAPOR"),3,2);
    BigDecimal base= getAmount("IVABIM");
    BigDecimal imp= getAmount("IVAIMP");
    // Received records add the RECBIM base to the base, and both kinds add RECIMP to the tax.
    // Example: base 100, tax 21 and RECIMP 5.20 give tax 26.20 and a total of 126.20.
    if (tabla.equals("IVASOP"))
      base= base.add(getAmount("RECBIM"));
    imp= imp.add(getAmount("RECIMP"));
    
    tIms= tIms.add(base);
    tIis= tIis.add(imp);
    tIv= tIv.add(base.add(imp));

    writeSignedAmount(base,11,2);
    writeSignedAmount(imp,11,2);
    writeSignedAmount(base.add(imp),11,2);

    writeText((Object)null,1);
    writeNumber(null,13);
    writeText(idFac,40);
    writeText((Object)Integer.valueOf(row.getInt("NUMERO")),18);
    assert recordBuffer.length()==235;
  }

  /**
   * A null column counts as zero, so the sums never meet a null amount.
   */
  private BigDecimal getAmount(String col)
  {
    BigDecimal x= row.getBigDecimal(col);
    return x==null? CTES.CERO: x;
  }
  
  /**
   * Completes an issued record to 500 characters. When both ticket ends are known the invoice
   * count is the range size, so tickets 15 to 20 give 6; otherwise the count is 1.
   */
  private void writeRepTotal() throws SQLException
  {
    writeDetail("IVAREP");
    if (ticketFin!=null && ticketIni!=null)
      writeNumber(Integer.valueOf(ticketFin-ticketIni+1),8);
    else writeNumber(Integer.valueOf(1),8);
    writeNumber(Integer.valueOf(1),2);
    writeText((Object)ticketIni,40);
    writeText((Object)ticketFin,40);
    writeText((Object)null,40);
    writeAmount(getAmount("RECPOR"),3,2);
    writeSignedAmount(getAmount("RECIMP"),11,2);
    writeNumber(Integer.valueOf(0),1);
    writeText((Object)null,25);
    writeAmount(CTES.CERO,13,2);
    writeNumber(Integer.valueOf(0),4);
    writeAmount(CTES.CERO,13,2);
    writeText((Object)null,56);
    assert recordBuffer.length()==500;
  }

  /**
   * Completes a received record to 500 characters with a count of one and the IVAIMP amount.
   */
  private void writeSopTotal() throws SQLException
  {
    writeDetail("IVASOP");
    writeNumber(Integer.valueOf(1),18);
    writeNumber(Integer.valueOf(1),2);
    writeText((Object)null,80);
    writeSignedAmount(getAmount("IVAIMP"),11,2);
    writeText((Object)null,151);
    assert recordBuffer.length()==500;
  }

  /**
   * Summary record of type 1, written after every detail record so the count and totals are final.
   */
  private void writeFooter() throws SQLException
  {
    recordBuffer.setLength(0);
    writeNumber(Integer.valueOf(1),1);
    writeNumber(Integer.valueOf(340),3);
    writeNumber(anyo,4);
    writeTaxId(null,cif,9);
    writeText(empresa,40);
    writeText(tipoDecl,1);
    writeText((Object)phone,9);
    writeText(contact,40);
    writePeriod(numSop);
    writeText(tipoCompl,2);
    writePeriod(iNumSop);
    if (trimestre!=null)
    {
      assert mes==null;
      writeText(trimestre,2);
    }
    else
    {
      assert mes!=null;
      writeText(mes,2);
    }
    writeNumber(numExpedidos,9);
    writeSignedAmount(tIms,15,2);
    writeSignedAmount(tIis,15,2);
    writeSignedAmount(tIv,15,2);
    writeText((Object)null,190);
    writeText((Object)null,9);
    writeText((Object)null,16);
    writeText((Object)null,85);
    assert recordBuffer.length()==500;
  }

  /**
   * Writes a 13-digit reference made of 340, the year, the period's closing month and the number:
   * '2T' with number 7 gives 340, the year, '06' and 0007. A null number leaves 13 blank digits.
   */
  private void writePeriod(Integer num)
  {
    if (num==null) writeNumber(null,13);
    else
    {
      writeNumber(340,3);
      writeNumber(anyo,4);
      if (trimestre!=null)
      {
        assert mes==null;
        if (trimestre.equals("1T"))
          writeText("03",2);
        else if (trimestre.equals("2T"))
          writeText("06",2);
        else if (trimestre.equals("3T"))
          writeText("09",2);
        else if (trimestre.equals("4T"))
          writeText("12",2);
        else
          throw new AssertionError();
      }
      else
      {
        assert mes!=null;
        writeText(mes,2);
      }
      writeNumber(num,4);
    }
  }

  /**
   * The loop lets an empty issued register pass straight to received invoices, and an empty
   * received register straight to the summary. Once repSop is null, every call returns null.
   */
  public SQLRow next() throws SQLException
  {
    if (repSop==null) return null;
    while (!moreRows())
    {
      if (repSop)
      {
        repSop= false;
        runRegistry(fechaIni,fechaFin,"IVASOP");
      }
      else
      {
        repSop= null;
        writeFooter();
        emitRow(true);
        return returnRow;
      }
    }
    if (repSop) writeRepTotal();
    else writeSopTotal();
    emitRow(false);
    return returnRow;
  }
  
  public void close() throws SQLException
  {
    close(reg);
  }
}
