package apl.cont.call;

import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import lib.sql.call.FRM_DOCS;
import lib.sql.call.FRM_TABLE;

public class FRM_PERSONAL extends FRM_TABLE {
    private PreparedStatement selectContactosByCuenta;
    private PreparedStatement checkCuentaStmt;
    private PreparedStatement updateNombreStmt;
    private PreparedStatement updateCuentaStmt;
    private CUENTASMOV_IMPORTAR cuentasMovImportar;
    private CUENTAS_REGISTRAR cuentasRegistrar;
    private FRM_DOCS frmDocs;

    @Override
    protected void buildResultType(SQLRowType type) {
        super.buildResultType(type);
        type.add("DNICIF_REPETIDO", Types.CHAR);
    }

    @Override
    public void insert() throws SQLException {
        boolean samecodigo=loadColumns();
        SQLRow row=getRow();
        String cta=row.getString("CUENTA");
        row.setNull("CUENTA");
        super.insert();
        if (hasChanges()) {
            row.set("CUENTA", cta);
            if (samecodigo) {
                initResult();
            }
            insertLine();
            checkChildKeys();
        }
        deleteRow();
    }

    @Override
    public void update() throws SQLException {
        if (hasChanges()) {
            isSameOrderKey();
        }
        super.update();
        if (hasChanges()) {
            updateLine();
        }
        deleteRow();
    }

    @Override
    public void delete() throws SQLException {
        SQLRow rowAnt=getRowAnt();
        List docs=selectByKey(rowAnt);

        super.delete();
        if (hasChanges()) {
            String cta=rowAnt.getString("CUENTA");
            {
                int ninsmov=insertRow();
                if (cta.length()!=ninsmov) throw new AssertionError(); 
            }
            if (dispatch(cta)) {
                // la cuenta no la comparte mas de un contacto
                try {
                    borrarCuenta(cta);
                } catch (SQLException ignore) {}
            }
        }
        frmDocs.deleteFiles(docs);
    }

    private List selectByKey(SQLRow rowAnt) throws SQLException  {
        if (frmDocs==null) {
            frmDocs=new FRM_DOCS();
            frmDocs.init(this);
        }
        return frmDocs.deleteDocs("CONTACTOS", "TIPO,CODIGO", rowAnt.get("TIPO"), rowAnt.get("CODIGO"));
    }

    /** Devuelve true si el tipo de contacto tiene cuenta contable asociada.
     * @return true para los tipos C, P, A y B; false para R, O y X
     */
    private boolean hasChanges() {
        String tipo=getRow().getString("TIPO");
        String tipoAnt=getRowAnt().getString("TIPO");
        if (tipo==null) {
            tipo=tipoAnt;
        } else if (tipoAnt!=null) {
            assert tipo.equals(tipoAnt);
        }
        if (tipo.equals("C") || tipo.equals("P") || tipo.equals("A") || tipo.equals("B")) {
            // tipos con cuenta contable
            return true;
        } else if (tipo.equals("R") || tipo.equals("O") || tipo.equals("X")) {
            // tipos sin cuenta contable
            return false;
        }
        throw new AssertionError(); // tipo no reconocido
    }

    /** Devuelve true si el contacto tiene cuenta y su codigo coincide con las
     * cifras de la cuenta a partir de la quinta.
     * @throws SQLException
     */
    private boolean loadColumns() throws SQLException {
        if (!hasChanges()) return false;

        SQLRow row=getRow();
        String cta=row.getString("CUENTA");
        assert cta.length()==insertRow();
        return row.getInt("CODIGO")==Integer.parseInt(cta.substring(4));
    }

    /** Compone la cuenta con las cuatro primeras cifras de la actual y el codigo del contacto,
     * rellenando con ceros hasta el nivel de movimiento.
     */
    private void initResult() throws SQLException {
        SQLRow row=getRow();
        String cta=row.getString("CUENTA");
        int codigo=row.getInt("CODIGO");

        int ninsmov=insertRow();
        StringBuilder sb=new StringBuilder(ninsmov);
        sb.append(cta.substring(0, 4));  // conserva las cuatro primeras cifras
        sb.append(codigo);
        while (sb.length()<ninsmov) {
            sb.insert(4, '0');
        }

        String nuevaCuenta=sb.toString();
        assert nuevaCuenta.length()==ninsmov : nuevaCuenta;
        row.set("CUENTA", nuevaCuenta);
    }

    private void checkChildKeys() throws SQLException {
        if (updateCuentaStmt==null) {
            updateCuentaStmt=prepareStatement("UPDATE CONTACTOS SET CUENTA=? WHERE TIPO=? AND CODIGO=?");
        }
        int ccol=1;
        SQLRow row=getRow();
        updateCuentaStmt.setObject(ccol++,row.get("CUENTA"));
        updateCuentaStmt.setObject(ccol++,row.get("TIPO"));
        updateCuentaStmt.setObject(ccol++,row.get("CODIGO"));
        int nupd=updateCuentaStmt.executeUpdate();
        if (nupd==0) throw new AssertionError();
    }
    
    /** Devuelve el numero de cifras de los movimientos
     * @return numero de cifras del campo CUENTA de los movimientos
     * @throws SQLException
     */
    private int insertRow() throws SQLException {
        if (cuentasMovImportar==null) {
            cuentasMovImportar=new CUENTASMOV_IMPORTAR();
            cuentasMovImportar.init(this);
        }
        return cuentasMovImportar.getNivMov();
    }
    
    /** Importa la cuenta del contacto con su nombre.
     * @throws SQLException
     */
     private void insertLine() throws SQLException {
         if (cuentasMovImportar==null) {
             cuentasMovImportar=new CUENTASMOV_IMPORTAR();
             cuentasMovImportar.init(this);
         }
         SQLRow row=getRow();
         cuentasMovImportar.importar(row.getString("CUENTA"), row.getString("NOMBREF"));
    }
    
    private void updateRow() throws SQLException {
        if (updateNombreStmt==null) {
            updateNombreStmt=prepareStatement("UPDATE CUENTAS SET NOMBRE=? WHERE CODIGO=?");
        }
        int cc=1;
        SQLRow row=getRow();
        updateNombreStmt.setObject(cc++, row.get("NOMBREF"));
        updateNombreStmt.setObject(cc++, row.get("CUENTA"));
        if (updateNombreStmt.executeUpdate()==0) throw new SQLException();
    }

    /** Comprueba la longitud de las cuentas e importa la nueva si ha cambiado.
     * @throws SQLException
     */
    private void isSameOrderKey() throws SQLException {
        SQLRow row=getRow();
        SQLRow rowAnt=getRowAnt();
        
        String cta=row.getString("CUENTA");
        String ctaAnt=rowAnt.getString("CUENTA");
        int ninsmov=insertRow();
        if (cta.length()!=ninsmov || ctaAnt.length()!=ninsmov) throw new AssertionError();

        if (!cta.equals(ctaAnt)) {
            insertLine();
        }
    }

    private void updateLine() throws SQLException {
        SQLRow row=getRow();
        SQLRow rowAnt=getRowAnt();
        
        String cta=row.getString("CUENTA");
        String ctaAnt=rowAnt.getString("CUENTA");
        int ninsmov=insertRow();
        if (cta.length()!=ninsmov || ctaAnt.length()!=ninsmov) throw new AssertionError();

        if (!equals(row.get("NOMBREF"), rowAnt.get("NOMBREF")) && dispatch(cta)) {
            // actualiza el nombre solamente si la cuenta pertenece exclusivamente a este cliente/proveedor
            updateRow();
        }
        if (!cta.equals(ctaAnt)) {
            if (dispatch(ctaAnt)) {
                try {
                    borrarCuenta(ctaAnt);
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /** Comprueba que la cuenta existe y devuelve true si como mucho un contacto la usa.
     */
    private boolean dispatch(String cta) throws SQLException {
        setOrder(cta);
        if (selectContactosByCuenta==null) {
            selectContactosByCuenta=prepareStatement("SELECT TIPO FROM CONTACTOS ORDER BY CUENTA,TIPO,CODIGO INDEX CUENTA=?");
        }
        selectContactosByCuenta.setObject(1, cta);
        selectContactosByCuenta.setFetchSize(2);
        ResultSet rs=selectContactosByCuenta.executeQuery();
        return rs.next() ? rs.next() ? false : true : true;
    }

    private void setOrder(String cuenta) throws SQLException {
        if (checkCuentaStmt==null) {
            checkCuentaStmt=prepareStatement("UPDATE CUENTAS WHERE CODIGO=?");
        }
        checkCuentaStmt.setObject(1,cuenta);
        
        if (checkCuentaStmt.executeUpdate()==0) {
            throw new SQLException("La cuenta "+cuenta+" no existe");
        }
    }

    /** Borra la cuenta de un cliente/proveedor que ya no lo use.
     * @param cta cuenta a borrar
     * @throws SQLException
     */
    private void borrarCuenta(String cta) throws SQLException {
        if (cuentasRegistrar==null) {
            cuentasRegistrar=new CUENTAS_REGISTRAR();
            cuentasRegistrar.init(this);
        }
        cuentasRegistrar.borrar(cta);
    }

    /** Guarda en el resultado los codigos de otros contactos del mismo tipo con el mismo DNICIF.
     * @throws SQLException
     */
    private void deleteRow() throws SQLException {
        SQLRow row=getRow();
        String msg=queryMismoNif(getConnection(), row.getString("TIPO"), row.getInteger("CODIGO"), row.getString("DNICIF"));
        getResult().set("DNICIF_REPETIDO", msg);
    }
    
    public static String getMismoNif(Connection con, String tipo, String dnicif) throws SQLException {
        return queryMismoNif(con, tipo, null, dnicif);
    }

    private static String queryMismoNif(Connection con, String tipo, Integer codigo, String dnicif) throws SQLException {
        if (dnicif==null) return null; // no buscaria nada
        
        PreparedStatement stmt=con.prepareStatement("SELECT CODIGO FROM CONTACTOS ORDER BY TIPO,DNICIF,CODIGO INDEX TIPO=?,DNICIF=?");
        stmt.setObject(1, tipo);
        stmt.setObject(2, dnicif);
        ResultSet rs=stmt.executeQuery();
        StringBuilder sb=new StringBuilder();
        while (rs.next()) {
            Integer cod=(Integer) rs.getObject(1);
            if (codigo!=null && codigo.equals(cod)) continue;
            if (sb.length()>0) sb.append(", ");
            sb.append(cod);
        }
        stmt.close();
        return sb.length()==0 ? null : sb.toString();
    }

    @Override
    public void close() throws SQLException {
        super.close();

        close(selectContactosByCuenta);
        selectContactosByCuenta=null;
        close(checkCuentaStmt);
        checkCuentaStmt=null;
        close(updateNombreStmt);
        updateNombreStmt=null;
        close(updateCuentaStmt);
        updateCuentaStmt=null;
        close(cuentasMovImportar);
        close(cuentasRegistrar);
        close(frmDocs);
    }
}
