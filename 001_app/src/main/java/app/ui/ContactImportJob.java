/*
 * Reads a typed line file of contact records and writes each one into the database. For each
 * record it reads a type and a code, then updates or inserts the shared CONTACTOS row. It then
 * branches on the type to fill client, supplier, creditor, bank or representative rows and to link
 * an accounting account. Every statement is prepared once in execute and reused for all records by
 * rebinding positional parameters. The reader is one sequential stream, so each method must
 * consume its fields in exactly the file's order. Each record is committed once it is fully
 * written, and the reader is closed however the loop ends.
 */
package app.ui;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

class ContactImportJob extends DbTaskDialog {

    /**
     * Single sequential field source shared by every import method; execute sets it to null after
     * closing it.
     */
    private TypedLineReader reader;
    /**
     * Argument list for the GET_COLAUTO call: execute puts one null slot in it, and importClient
     * replaces slot 0 with the client code before each call.
     */
    private XArray queryArgs;
    private PreparedStatement accountMovStmt;
    private PreparedStatement autoIdStmt;
    private PreparedStatement updateContactStmt;
    private PreparedStatement insertContactStmt;
    private PreparedStatement linkAccountStmt;
    private PreparedStatement updateClientStmt;
    private PreparedStatement insertClientStmt;
    private PreparedStatement updateClientBankStmt;
    private PreparedStatement findBankAccountStmt;
    private PreparedStatement updateBankAccountStmt;
    private PreparedStatement insertBankAccountStmt;
    private PreparedStatement updateSupplierStmt;
    private PreparedStatement insertSupplierStmt;
    private PreparedStatement updateCreditorStmt;
    private PreparedStatement insertCreditorStmt;
    private PreparedStatement updateBankStmt;
    private PreparedStatement insertBankStmt;
    private PreparedStatement insertRepStmt;
    /**
     * Its mode is passed to AccountSupport.padAccountCode for every account code this job reads.
     */
    final ContactImportWindow owner;





    /**
     * Opens the file immediately, so an unreadable path fails when the job is built, before any
     * statement is prepared.
     */
    ContactImportJob(final ContactImportWindow window, final String path, final boolean dosChars)
    {
        super(window);

        this.queryArgs = new XArray(1);
        this.owner = window;

        try {
            this.reader = new TypedLineReader(path, dosChars);
        }
        catch (IOException ex)
        {
            // The constructor declares no checked exceptions, so the IOException is copied into an
            // SQLException with the same message and stack trace and then thrown unchecked through
            // sneakyThrow.
            SQLException ex2 = new SQLException(ex.getMessage());
            ex2.setStackTrace(ex.getStackTrace());
            throw sneakyThrow(ex2);
        }
    }


        /**
         * Prepares every statement on the job's connection, then imports records until the input
         * ends or the task stops running.
         */
        @Override
        public void execute() throws SQLException
        {
            final Connection con = this.getConnection();
            this.accountMovStmt = con.prepareStatement("CALL CUENTASMOV_IMPORTAR (?,?)");
            // Gives queryArgs its one slot, so the later set(0, ...) has an index to replace.
            this.queryArgs.add(null);
            this.autoIdStmt = con.prepareStatement("CALL GET_COLAUTO (FALSE,'CLICUBAN','CLIENTE,CODIGO',?)");
            this.updateContactStmt = con.prepareStatement("UPDATE CONTACTOS SET NOMBREF=?,NOMBREC=?,DOMICILIO=?,CPOSTAL=?,POBLACION=?,PROVINCIA=?,PAIS=?,DNICIF=?,TELEFONO1=?,TELEFONO2=?,FAX=?,EMAIL=?,WEB=?,CONTACTO=? WHERE TIPO=? AND CODIGO=?");
            this.insertContactStmt = con.prepareStatement("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,PAIS,DNICIF,TELEFONO1,TELEFONO2,FAX,EMAIL,WEB,CONTACTO,FALTA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            this.linkAccountStmt = con.prepareStatement("UPDATE CONTACTOS SET CUENTA=? WHERE TIPO=? AND CODIGO=?");
            this.updateClientStmt = con.prepareStatement("UPDATE CLIENTES SET IVA=?,REQUIV=?,MONEDA=?,FORMAPAGO=?,DFPAGO1=?,DFPAGO2=? WHERE CODIGO=?");
            this.insertClientStmt = con.prepareStatement("INSERT INTO CLIENTES (TIPO,CODIGO,IVA,REQUIV,MONEDA,FORMAPAGO,DFPAGO1,DFPAGO2,PAGOSPDT,REPASIGCOBROS) VALUES (\'C\',?,?,?,?,?,?,?,0,FALSE)");
            this.updateClientBankStmt = con.prepareStatement("UPDATE CLIENTES SET CUEBAN=? WHERE TIPO=\'C\' AND CODIGO=?");
            // Finds an existing bank account code for a client by entity, branch and account
            // number, with IBAN null, through the database's INDEX clause.
            this.findBankAccountStmt = con.prepareStatement("SELECT CODIGO FROM CLICUBAN ORDER BY CLIENTE,IBAN,ENTIDAD,SUCURSAL,CUENTA INDEX CLIENTE=?,IBAN=NULL,ENTIDAD=?,SUCURSAL=?,CUENTA=?");
            this.updateBankAccountStmt = con.prepareStatement("UPDATE CLICUBAN SET DCONTROL=? WHERE CLIENTE=? AND CODIGO=?");
            this.insertBankAccountStmt = con.prepareStatement("INSERT INTO CLICUBAN (CLIENTE,CODIGO,ENTIDAD,SUCURSAL,DCONTROL,CUENTA) VALUES (?,?,?,?,?,?)");
            this.updateSupplierStmt = con.prepareStatement("UPDATE PROVEEDORES SET IVA=?,MONEDA=?,FORMAPAGO=?,DFPAGO1=?,DFPAGO2=?,RETENCION=? WHERE CODIGO=?");
            this.insertSupplierStmt = con.prepareStatement("INSERT INTO PROVEEDORES (TIPO,CODIGO,IVA,MONEDA,FORMAPAGO,DFPAGO1,DFPAGO2,RETENCION,PAGOSPDT,RECC) VALUES (\'P\',?,?,?,?,?,?,?,0,FALSE)");
            this.updateCreditorStmt = con.prepareStatement("UPDATE ACREEDORES SET IVA=?,MONEDA=?,FORMAPAGO=?,DFPAGO1=?,DFPAGO2=?,RETENCION=? WHERE CODIGO=?");
            this.insertCreditorStmt = con.prepareStatement("INSERT INTO ACREEDORES (TIPO,CODIGO,IVA,MONEDA,FORMAPAGO,DFPAGO1,DFPAGO2,RETENCION,PAGOSPDT,RECC) VALUES (\'A\',?,?,?,?,?,?,?,0,FALSE)");
            this.updateBankStmt = con.prepareStatement("UPDATE BANCOS SET ENTIDAD=?,SUCURSAL=?,DCONTROL=?,NCUENTA=?,RLIMITE=?,RDIAS=? WHERE CODIGO=?");
            this.insertBankStmt = con.prepareStatement("INSERT INTO BANCOS (TIPO,CODIGO,ENTIDAD,SUCURSAL,DCONTROL,NCUENTA,RLIMITE,RACTUAL,RDIAS,REMSUFIJO) VALUES (\'B\',?,?,?,?,?,?,0,?,'000')");
            this.insertRepStmt = con.prepareStatement("INSERT INTO REPRESENTANTES (TIPO,CODIGO) VALUES (\'R\',?)");
            // Declared outside the loop so the SQLException handler can name the record that
            // failed.
            String contType = null;
            Integer contCode = null;

            try {
                // A null type field ends the loop; the isRunning check lets a cancel stop the
                // import between records.
                while(this.isRunning() && (contType = this.reader.readNonEmpty()) != null) {
                    contCode = this.reader.readInteger();
                    this.setStatus("Importando  " + contType + " : " + contCode);
                    this.importContact(contType, contCode);
                    // Committing per record means a later failure leaves every earlier record
                    // already committed.
                    con.commit();
                }
            } catch (IOException ex) {
                throw new SQLException(ex.getMessage());
            } catch (SQLException ex) {
                // Prefixes the message with type and code, e.g. "C:42" for client 42.
                throw new SQLException("Error importando el contacto \'" + contType + ":" + contCode + "\': " + ex.getMessage());
            } finally {
                try {
                    // Runs on success and on failure; a close error is ignored so it cannot
                    // replace the import's own exception.
                    this.reader.closeStreams();
                    this.reader = null;
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Reads the fourteen common contact fields, writes them to CONTACTOS, then hands over to
         * the type-specific method, which reads the rest of the record. Type X reads nothing more
         * and writes only the contact row.
         */
        private void importContact(final String tipo, final Integer codigo) throws IOException, SQLException {
            boolean ins = false;
            int prmIdx = 1;
            final String nombreFiscal = this.reader.readNonEmpty();
            final String nombreComercial = this.reader.readNonEmpty();
            final String domicilio = this.reader.readNonEmpty();
            final String cpostal = this.reader.readNonEmpty();
            final String poblacion = this.reader.readNonEmpty();
            final String provincia = this.reader.readNonEmpty();
            final String pais = this.reader.readNonEmpty();
            final String nif = this.reader.readNonEmpty();
            final String tel1 = this.reader.readNonEmpty();
            final String tel2 = this.reader.readNonEmpty();
            final String fax = this.reader.readNonEmpty();
            final String email = this.reader.readNonEmpty();
            final String web = this.reader.readNonEmpty();
            final String repre = this.reader.readNonEmpty();
            // Binds the fourteen values in SET order, then TIPO and CODIGO for the WHERE clause.
            this.updateContactStmt.setObject(prmIdx++, nombreFiscal);
            this.updateContactStmt.setObject(prmIdx++, nombreComercial);
            this.updateContactStmt.setObject(prmIdx++, domicilio);
            this.updateContactStmt.setObject(prmIdx++, cpostal);
            this.updateContactStmt.setObject(prmIdx++, poblacion);
            this.updateContactStmt.setObject(prmIdx++, provincia);
            this.updateContactStmt.setObject(prmIdx++, pais);
            this.updateContactStmt.setObject(prmIdx++, nif);
            this.updateContactStmt.setObject(prmIdx++, tel1);
            this.updateContactStmt.setObject(prmIdx++, tel2);
            this.updateContactStmt.setObject(prmIdx++, fax);
            this.updateContactStmt.setObject(prmIdx++, email);
            this.updateContactStmt.setObject(prmIdx++, web);
            this.updateContactStmt.setObject(prmIdx++, repre);
            this.updateContactStmt.setObject(prmIdx++, tipo);
            this.updateContactStmt.setObject(prmIdx++, codigo);
            // Tries an update first; zero rows means no contact with this type and code exists, so
            // it is inserted instead. Setting ins then makes the type method insert its own row
            // rather than update it.
            if (this.updateContactStmt.executeUpdate() == 0) {
                ins = true;
                prmIdx = 1;
                this.insertContactStmt.setObject(prmIdx++, tipo);
                this.insertContactStmt.setObject(prmIdx++, codigo);
                this.insertContactStmt.setObject(prmIdx++, nombreFiscal);
                this.insertContactStmt.setObject(prmIdx++, nombreComercial);
                this.insertContactStmt.setObject(prmIdx++, domicilio);
                this.insertContactStmt.setObject(prmIdx++, cpostal);
                this.insertContactStmt.setObject(prmIdx++, poblacion);
                this.insertContactStmt.setObject(prmIdx++, provincia);
                this.insertContactStmt.setObject(prmIdx++, pais);
                this.insertContactStmt.setObject(prmIdx++, nif);
                this.insertContactStmt.setObject(prmIdx++, tel1);
                this.insertContactStmt.setObject(prmIdx++, tel2);
                this.insertContactStmt.setObject(prmIdx++, fax);
                this.insertContactStmt.setObject(prmIdx++, email);
                this.insertContactStmt.setObject(prmIdx++, web);
                this.insertContactStmt.setObject(prmIdx++, repre);
                // FALTA is set only on insert, so an update never changes it.
                this. insertContactStmt.setObject(prmIdx++, new XDate());
                this.insertContactStmt.executeUpdate();
            }

            if (tipo.equals("C")) {
                this.importClient(ins, codigo, nombreFiscal);
            } else if (tipo.equals("P")) {
                this.importSupplierOrCreditor(ins, tipo, codigo, nombreFiscal);
            } else if (tipo.equals("A")) {
                this.importSupplierOrCreditor(ins, tipo, codigo, nombreFiscal);
            } else if (tipo.equals("B")) {
                this.importBank(ins, codigo, nombreFiscal);
            } else if (tipo.equals("R")) {
                this.importRepresentative(ins, codigo);
            } else if (!tipo.equals("X")) {
                throw new SQLException("Tipo de contacto no válido: " + tipo);
            }

        }


        /**
         * Reads account code, VAT flag, surcharge flag, currency, payment method, two payment days
         * and an optional bank account. It writes CLIENTES and links the account, then records the
         * bank account in CLICUBAN when one is given.
         */
        private void importClient(final boolean ins, final Integer codigo, final String contName) throws IOException, SQLException {
            final String codeAccount= this.reader.readNonEmpty();
            // A missing account code fails the record before any further field is read.
            if (codeAccount == null) {
                throw new SQLException("La cuenta del cliente no puede ser nula");
            } else {
                final String cuenta = AccountSupport.padAccountCode(this.owner.mode, codeAccount);
                final Boolean regiva = this.reader.readBoolean();
                Boolean regreq = this.reader.readBoolean();
                // Surcharge can only be on when VAT is on: a false VAT flag forces regreq to false
                // whatever the file says.
                if (!regiva.booleanValue()) {
                    regreq = regiva;
                }

                final Integer moneda = this.reader.readInteger();
                final Integer formapago = this.reader.readInteger();
                Integer dfpago1 = this.reader.readInteger();
                final Integer dfpago2 = this.reader.readInteger();
                // A missing first payment day takes the second, e.g. null and 15 become 15 and 15.
                if (dfpago1 == null) {
                    dfpago1 = dfpago2;
                }

                String bancuenta = this.reader.readNonEmpty();
                // Only an absent account or one of exactly 20 characters passes; 19 or 24
                // characters fail the record.
                if (bancuenta != null && bancuenta.length() != 20) {
                    throw new SQLException("La cuenta bancaria debe tener 20 dígitos");
                } else {
                    int prmIdx = 1;
                    // The insert binds CODIGO first and the update binds it last, matching where
                    // each statement places the code; the six values in between keep the same
                    // order.
                    PreparedStatement stmt = ins ? this.insertClientStmt : this.updateClientStmt;
                    if (ins) {
                        stmt.setObject(prmIdx++, codigo);
                    }

                    stmt.setObject(prmIdx++, regiva);
                    stmt.setObject(prmIdx++, regreq);
                    stmt.setObject(prmIdx++, moneda);
                    stmt.setObject(prmIdx++, formapago);
                    stmt.setObject(prmIdx++, dfpago1);
                    stmt.setObject(prmIdx++, dfpago2);
                    if (!ins) {
                        stmt.setObject(prmIdx++, codigo);
                    }

                    // Zero rows means an update found no client with this code, even though the
                    // contact row exists.
                    if (stmt.executeUpdate() == 0) {
                        throw new SQLException();
                    } else {
                        this.linkAccount("C", codigo, contName, cuenta);
                        if (bancuenta != null) {
                            Integer cuebano = null;
                            // Splits the 20 characters as 4+4+2+10: entity from positions 0-3,
                            // branch 4-7, control digits 8-9 and account 10-19.
                            final String ban_entidad = bancuenta.substring(0, 4);
                            final String ban_sucursal = bancuenta.substring(4, 8);
                            final String ban_dcontrol = bancuenta.substring(8, 10);
                            bancuenta = bancuenta.substring(10, 20);
                            prmIdx = 1;
                            this.findBankAccountStmt.setObject(prmIdx++, codigo);
                            this.findBankAccountStmt.setObject(prmIdx++, ban_entidad);
                            this.findBankAccountStmt.setObject(prmIdx++, ban_sucursal);
                            this.findBankAccountStmt.setObject(prmIdx++, bancuenta);
                            ResultSet rs = this.findBankAccountStmt.executeQuery();
                            // A match on client, entity, branch and account reuses that row's
                            // code, and only its control digits are rewritten; the client's CUEBAN
                            // is not changed in that case.
                            if (rs.next()) {
                                cuebano = (Integer)rs.getObject(1);
                            }

                            // With no match, a new CLICUBAN code comes from GET_COLAUTO for this
                            // client. The row is inserted and then stored as the client's CUEBAN.
                            if (cuebano == null) {
                                this.queryArgs.set(0, codigo);
                                this.autoIdStmt.setObject(1, this.queryArgs);
                                rs = this.autoIdStmt.executeQuery();
                                rs.next();
                                cuebano = (Integer)rs.getObject(1);
                                prmIdx = 1;
                                this.insertBankAccountStmt.setObject(prmIdx++, codigo);
                                this.insertBankAccountStmt.setObject(prmIdx++, cuebano);
                                this.insertBankAccountStmt.setObject(prmIdx++, ban_entidad);
                                this.insertBankAccountStmt.setObject(prmIdx++, ban_sucursal);
                                this.insertBankAccountStmt.setObject(prmIdx++, ban_dcontrol);
                                this.insertBankAccountStmt.setObject(prmIdx++, bancuenta);
                                this.insertBankAccountStmt.executeUpdate();
                                prmIdx = 1;
                                this.updateClientBankStmt.setObject(prmIdx++, cuebano);
                                this.updateClientBankStmt.setObject(prmIdx++, codigo);
                                if (this.updateClientBankStmt.executeUpdate() == 0) {
                                    throw new SQLException();
                                }
                            } else {
                                prmIdx = 1;
                                this.updateBankAccountStmt.setObject(prmIdx++, ban_dcontrol);
                                this.updateBankAccountStmt.setObject(prmIdx++, codigo);
                                this.updateBankAccountStmt.setObject(prmIdx++, cuebano);
                                if (this.updateBankAccountStmt.executeUpdate() == 0) {
                                    throw new SQLException();
                                }
                            }
                        }

                    }
                }
            }
        }


        /**
         * Handles types P and A, which share one layout: account code, VAT flag, currency, payment
         * method, two payment days and a withholding read as a decimal of scale 2.
         */
        private void importSupplierOrCreditor(final boolean ins, final String tipo, final Integer codigo, final String contName) throws IOException, SQLException {
            final String codeAccount = this.reader.readNonEmpty();
            if (codeAccount == null) {
                throw new SQLException("La cuenta no puede ser nula");
            } else {
                final String cuenta = AccountSupport.padAccountCode(this.owner.mode, codeAccount);
                final Boolean regiva = this.reader.readBoolean();
                final Integer moneda = this.reader.readInteger();
                final Integer formapago = this.reader.readInteger();
                Integer dfpago1 = this.reader.readInteger();
                final Integer dfpago2 = this.reader.readInteger();
                // Same fallback as for clients: an absent first payment day copies the second.
                if (dfpago1 == null) dfpago1 = dfpago2;

                final BigDecimal retencion = this.reader.readScaledDecimal(2);
                int prmIdx = 1;
                PreparedStatement stmt;
                if (tipo.equals("P")) {
                    stmt = ins ? this.insertSupplierStmt : this.updateSupplierStmt;
                } else {
                    // Guards against a type other than P or A; importContact only calls this
                    // method with those two.
                    if (!tipo.equals("A")) {
                        throw new SQLException();
                    }

                    stmt = ins ? this.insertCreditorStmt : this.updateCreditorStmt;
                }

                // Same binding scheme as clients: CODIGO goes first on insert and last on update.
                if (ins) {
                    stmt.setObject(prmIdx++, codigo);
                }

                stmt.setObject(prmIdx++, regiva);
                stmt.setObject(prmIdx++, moneda);
                stmt.setObject(prmIdx++, formapago);
                stmt.setObject(prmIdx++, dfpago1);
                stmt.setObject(prmIdx++, dfpago2);
                stmt.setObject(prmIdx++, retencion);
                if (!ins) {
                    stmt.setObject(prmIdx++, codigo);
                }

                if (stmt.executeUpdate() == 0) {
                    throw new SQLException();
                }

                // The account link runs only after the supplier or creditor row was written.
                this.linkAccount(tipo, codigo, contName, cuenta);
            }
        }



        /**
         * Reads account code, an optional 20-character bank account, a risk limit of scale 2 and
         * risk days, then writes BANCOS and links the account.
         */
        private void importBank(boolean ins, Integer codigo, String contName)
                throws SQLException, IOException {

            String CUENTAB = reader.readNonEmpty();
            if (CUENTAB == null) {
                throw new SQLException("El código contable no puede ser null");
            } else {
                String cuenta = AccountSupport.padAccountCode(this.owner.mode, CUENTAB);
                String bancuenta = reader.readNonEmpty();
                if (bancuenta != null && bancuenta.length() != 20) {
                    throw new SQLException("La cuenta bancaria debe tener 20 dígitos");
                } else {
                    // Without a bank account all four parts stay null, so an update overwrites the
                    // stored entity, branch, control digits and number with null.
                    String ban_entidad = null, ban_sucursal = null, ban_dcontrol = null;
                    if (bancuenta != null) {
                        ban_entidad = bancuenta.substring(0, 4);
                        ban_sucursal = bancuenta.substring(4, 8);
                        ban_dcontrol = bancuenta.substring(8, 10);
                        // Uses the same 4+4+2+10 split as for client bank accounts.
                        bancuenta = bancuenta.substring(10, 20);
                    }
                    BigDecimal rlimite = reader.readScaledDecimal(2);
                    Integer rdias = reader.readInteger();
                    int prmIdx = 1;
                    PreparedStatement stmt;
                    stmt = (ins ? insertBankStmt : updateBankStmt);
                    if (ins) {
                        stmt.setObject(prmIdx++, codigo);
                    }

                    stmt.setObject(prmIdx++, ban_entidad);
                    stmt.setObject(prmIdx++, ban_sucursal);
                    stmt.setObject(prmIdx++, ban_dcontrol);
                    stmt.setObject(prmIdx++, bancuenta);
                    stmt.setObject(prmIdx++, rlimite);
                    stmt.setObject(prmIdx++, rdias);
                    if (!ins) {
                        stmt.setObject(prmIdx++, codigo);
                    }

                    if (stmt.executeUpdate() == 0) {
                        throw new SQLException();
                    }

                    linkAccount("B", codigo, contName, cuenta);
                }
            }
        }


        /**
         * Representatives read no fields beyond the common ones. Only a newly inserted contact
         * gets a REPRESENTANTES row; an existing one is left as it is.
         */
        private void importRepresentative(boolean ins, Integer codigo)
                throws SQLException {

            if (ins) {
                this.insertRepStmt.setObject(1, codigo);
                this.insertRepStmt.executeUpdate();
            }
        }

        /**
         * Passes the padded account and the contact's fiscal name to CUENTASMOV_IMPORTAR, then
         * stores the account in the contact's CUENTA. The contact row was written earlier by
         * importContact, so zero rows updated is treated as an error.
         */
        private void linkAccount(String tipo, Integer codigo, String nombre, String cuenta)
                throws SQLException {

            int prmIdx = 1;
            accountMovStmt.setObject(prmIdx++, cuenta);
            accountMovStmt.setObject(prmIdx++, nombre);
            accountMovStmt.executeUpdate();
            prmIdx = 1;
            linkAccountStmt.setObject(prmIdx++, cuenta);
            linkAccountStmt.setObject(prmIdx++, tipo);
            linkAccountStmt.setObject(prmIdx++, codigo);
            if (linkAccountStmt.executeUpdate() == 0) {
                throw new SQLException();
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // T is inferred at the call site and the cast is erased, so the original exception
            // object is thrown unchanged; the RuntimeException return type only lets callers write
            // throw sneakyThrow(...).
            throw (T) thrown;
        }

}
