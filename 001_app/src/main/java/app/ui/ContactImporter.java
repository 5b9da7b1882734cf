/*
 * Imports VAT register entries from a typed line file through the FRM_IVA procedure, or only
 * checks them. For each record it reads series, number, dates, contact type and code, three rate
 * groups, totals, flags, an account and rectification references. It then looks up the contact's
 * payment terms, builds a value map and a parameter list, and calls the procedure. A real import
 * first locks the listed tables exclusively, and any error aborts it. A check run rolls back each
 * record and asks the user whether to go on after an error.
 */
package app.ui;

import java.awt.EventQueue;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import lib.util.PlatformUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

class ContactImporter extends DbTaskDialog {

    private TypedLineReader reader;
    /**
     * Lookup statements for CLIENTES, PROVEEDORES and ACREEDORES, each prepared on first use by
     * findContact and reused afterwards.
     */
    private PreparedStatement clientStmt;
    private PreparedStatement supplierStmt;
    private PreparedStatement creditorStmt;
    /**
     * When true, each record is written and rolled back, and errors prompt the user instead of
     * stopping the run.
     */
    private boolean checkOnly;
    final VatRegisterImportWindow session;
    


    ContactImporter(VatRegisterImportWindow session, String path, boolean dosConversion, boolean checkOnly)
      throws SQLException {
      super(session);
      this.session = session;
      this.checkOnly = checkOnly;
      try {
         reader = new TypedLineReader(path, dosConversion);
      } catch (IOException ex) {
         throw new SQLException(ex.getMessage());
      }
   }



    @Override
    public void execute() throws SQLException {

      try {
         importEntries();
      } catch (IOException ex) {
         SQLException ex2 = new SQLException(ex.getMessage());
         ex2.setStackTrace(ex.getStackTrace());
         throw ex2;
      } finally {
         // Closes the reader on success and on failure; a close error is ignored.
         try {
            reader.closeStreams();
            reader = null;
         } catch (IOException ignored) {
         }
      }

   }



    private void importEntries()  throws IOException, SQLException {
      // Locks are taken only for a real import; a check run undoes each record instead.
      if (!checkOnly) {
         String[] lockTables = new String[]{"CUENTAS", "ACUMDIA", "ASIENTOS", "APUNTES", "IVAREP", "IVASOP", "IVADREP", "IVADSOP", "CONTACTOS", "CLIENTES", "PROVEEDORES", "ACREEDORES", "COBROS", "PAGOS", "COBROSIVA", "PAGOSIVA"};
         Statement lock = getConnection().createStatement();
         try {
            for(int is = 0; is < lockTables.length; ++is) {
               setStatus("Bloqueando... " + lockTables[is]);
               lock.executeUpdate("LOCK TABLE " + lockTables[is] + " IN EXCLUSIVE MODE");
            }
         } finally {
            lock.close();
         }
      }

      PreparedStatement ivaInsert = getConnection().prepareStatement("CALL FRM_IVA ('INSERT',?,?,?)");
      try {
         XMap ivaValues = new XMap();
         XArray ivaParams = new XArray();


         while (isRunning()) {


            String contType;
            if ((contType = reader.readNonEmpty()) == null)
               break;

            Integer contNumber = reader.readInteger();
            XDate ivaDate = reader.readDate();
            String ivaType = reader.readNonEmpty();
            Integer ivaDocType = reader.readInteger();
            // The fiscal year is derived from the registration date through the session's
            // configuration and stored as ANYO.
            Integer session = this.session.config.getExerciseFor(ivaDate);
            ivaValues.clear();
            ivaValues.put("ANYO", session);
            ivaValues.put("SERIE", contType);
            ivaValues.put("NUMERO", contNumber);
            ivaValues.put("CONTIP", ivaType);
            ivaValues.put("CONCOD", ivaDocType);
            ivaValues.put("FECHAREG", ivaDate);
            // Values are read straight into the map, so the order of these put calls is the order
            // of fields in the file.
            ivaValues.put("FECHADOC", reader.readDate());
            ivaValues.put("DOCUMENTO", reader.readNonEmpty());
            ivaValues.put("CAMBIO", AppConstants.UNO);

            int rowClave;

            // Reads three groups of six decimals, base, rate and amount for VAT and then for
            // surcharge, stored with suffixes 1 to 3, e.g. IVABIM1 through RECIMP3.
            for (rowClave = 1; rowClave <= 3; ++rowClave) {
               ivaValues.put("IVABIM" + rowClave, reader.readScaledDecimal(2));
               ivaValues.put("IVAPOR" + rowClave, reader.readScaledDecimal(2));
               ivaValues.put("IVAIMP" + rowClave, reader.readScaledDecimal(2));
               ivaValues.put("RECBIM" + rowClave, reader.readScaledDecimal(2));
               ivaValues.put("RECPOR" + rowClave, reader.readScaledDecimal(2));
               ivaValues.put("RECIMP" + rowClave, reader.readScaledDecimal(2));
            }

            ivaValues.put("BASEEX", reader.readScaledDecimal(2));
            ivaValues.put("PRONPAGO", reader.readScaledDecimal(2));
            ivaValues.put("GASTOSF", reader.readScaledDecimal(2));
            ivaValues.put("BASERET", reader.readScaledDecimal(2));
            ivaValues.put("PORRET", reader.readScaledDecimal(2));
            ivaValues.put("IMPRET", reader.readScaledDecimal(2));
            // Total base is the three VAT bases plus the exempt base plus PRONPAGO; e.g. 100, 50,
            // 0, 20 and 0 give 170. It goes into the single tax row built by buildTaxRows.
            BigDecimal ivaBimponible = ((BigDecimal)ivaValues.get("IVABIM1")).add((BigDecimal)ivaValues.get("IVABIM2")).add((BigDecimal)ivaValues.get("IVABIM3")).add((BigDecimal)ivaValues.get("BASEEX")).add((BigDecimal)ivaValues.get("PRONPAGO"));
            Boolean autoIva = reader.readCustomBoolean("S", "N");
            Boolean autoIversion = reader.readCustomBoolean("S", "N");
            String ivaCuenta = this.readAccountCode();
            String rectifDoc = reader.readNonEmpty();
            String rectifNum = reader.readNonEmpty();
            ivaValues.put("OBSERV", reader.readNonEmpty());

            // All fields were read before this block, so when a check-mode error is skipped the
            // reader already sits at the next record.
            try {
               setStatus((checkOnly ? "Comprobando" : "Importando") + ":   " + contType + " : " + contNumber);
               ContactRecord rec = this.findContact(ivaType, ivaDocType);
               ivaValues.put("FORMAPAGO", rec.paymentMethod);
               ivaValues.put("DFPAGO1", rec.paymentDays1);
               ivaValues.put("DFPAGO2", rec.paymentDays2);
               ivaValues.put("RECTIFD", rectifDoc);
               ivaValues.put("RECTIFM", rectifNum);
               // RECC is set only for IVASOP entries, whose lookup selects that column.
               if (rec.contactType.equals("IVASOP")) {
                  ivaValues.put("RECC", rec.surchargeFlag);
               }

               ivaParams.clear();
               ivaParams.add(autoIva);
               ivaParams.add(autoIversion);
               ivaParams.add(buildTaxRows(ivaCuenta, ivaBimponible));
               ivaInsert.setObject(1, rec.contactType);
               ivaInsert.setObject(2, ivaValues);
               ivaInsert.setObject(3, ivaParams);
               ivaInsert.executeUpdate();
               // In check mode the procedure runs fully and is then rolled back, so the record is
               // validated without keeping its changes.
               if (checkOnly) {
                  getConnection().rollback();
               }
            } catch (SQLException ex) {
               // In import mode any error ends the run. In check mode the message goes to
               // ContinuePrompt on the event thread, and invokeAndWait blocks this task until the
               // user answers.
               if (!checkOnly) {
                  throw ex;
               }

               try {
                  String errorMsg = PlatformUtil.getErrorMessage(ex);
                  EventQueue.invokeAndWait(new ContinuePrompt(this, errorMsg));
               } catch (Throwable ex2) {
                  // A failure while showing the prompt, including an interrupt during the wait,
                  // ends the run as an SQLException.
                  SQLException ex3 = new SQLException(ex2.toString());
                  ex3.setStackTrace(ex2.getStackTrace());
                  throw ex3;
               }
            }
         }
      } finally {
         ivaInsert.close();
      }

   }



    /**
     * Returns null when AccountingParams is disabled. Otherwise it returns a single row of [account,
     * null, base amount].
     */
    private ArrayList buildTaxRows(String cuentaCode, BigDecimal baseAmount) {
      if (!AccountingParams.isEnabled()) {
         return null;
      } else {
         XArray rows = new XArray(1);
         XArray row = new XArray(3);
         row.add(cuentaCode);
         row.add(null);
         row.add(baseAmount);
         rows.add(row);
         return rows;
      }
   }



    /**
     * Maps C to IVAREP and P or A to IVASOP, then looks up payment terms by code. Any other type
     * fails with an IOException, and a code with no row fails with an SQLException.
     */
    private ContactRecord findContact(String type, Integer code) throws IOException, SQLException {
      String ivaType = "IVASOP";
      PreparedStatement stmt;
      if (type.equals("C")) {
         ivaType = "IVAREP";
         if (clientStmt == null) {
            clientStmt = prepareContactLookup("CLIENTES");
         }

         stmt = clientStmt;
      } else if (type.equals("P")) {
         if (supplierStmt == null) {
            supplierStmt = prepareContactLookup("PROVEEDORES");
         }

         stmt = supplierStmt;
      } else {
         if (!type.equals("A")) {
            throw new IOException("Tipo de sujeto pasivo (" + type + ") solo se admiten tipos (C,P,A)");
         }

         if (creditorStmt == null) {
            creditorStmt = prepareContactLookup("ACREEDORES");
         }

         stmt = creditorStmt;
      }

      stmt.setObject(1, code);
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
         return new ContactRecord(ivaType, rs);
      } else {
         throw new SQLException("No existe el contacto (" + type + ") n\u00famero: " + code);
      }
   }



    private PreparedStatement prepareContactLookup(String table)  throws SQLException {
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT FORMAPAGO,DFPAGO1,DFPAGO2");
      // RECC is selected only for suppliers and creditors, matching ContactRecord, which reads it
      // only for those.
      if (table.equals("PROVEEDORES") || table.equals("ACREEDORES")) {
         builder.append(",RECC");
      }

      builder.append(" FROM " + table);
      builder.append(" ORDER BY CODIGO INDEX CODIGO=?");
      return getConnection().prepareStatement(builder.toString());
   }



    /**
     * An absent account stays null; otherwise it is padded using session.rowCount.
     */
    private String readAccountCode()  throws SQLException, IOException {
      String accountCode = reader.readNonEmpty();
      if (accountCode != null) {
         accountCode = AccountSupport.padAccountCode(session.rowCount, accountCode);
      }

      return accountCode;
   }



}
