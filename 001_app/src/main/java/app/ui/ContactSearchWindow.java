/*
 * Search dialog over CONTACTOS ordered by type and code, showing only rows whose FBAJA is null.
 * The title follows the type letter in the search criteria, and getKeyForCriteria maps that letter
 * back to its table name, the reverse of ContactFormWindow.typeCodeOf.
 */
package app.ui;

class ContactSearchWindow extends LookupDialog {
    ContactSearchWindow(final Application application, AccountingParams entity) {
        super(application, "Búsqueda de Contactos por Tipo", application.getConnection(), "CONTACTOS", "TIPO,CODIGO", 1);
        // Name columns shrink from 30 to 25 when AccountingParams is enabled, which is when the CUENTA
        // column is added.
        int pos = 30;
        if (AccountingParams.isEnabled())
            pos = 25;
        // Each column's last argument is the ordering used when searching by it, always led by
        // TIPO so results stay within one type.
        addColumn("CODIGO", " Código ", entity.getSummaryLevel(), "TIPO,CODIGO");
        addLookupColumn("NOMBREF", "Nombre Fiscal", pos, "TIPO,NOMBREF,CODIGO");
        addLookupColumn("NOMBREC", "Nombre Comercial", pos, "TIPO,NOMBREC,CODIGO");
        if (AccountingParams.isEnabled())
            addKeyColumn("CUENTA", "Cuenta", entity.getMovementLevel(), "TIPO,CUENTA,CODIGO");
        addKeyColumn("DNICIF", "NIF", 10, "TIPO,DNICIF,CODIGO");
        setWhereClause("FBAJA=NULL");
    }

    @Override
    public void search(String startingPoint, Row criteria, boolean direction) {
        // A null criteria row or a null TIPO gives the generic title; any letter outside the seven
        // known ones throws AssertionError before the search runs.
        if (criteria == null || criteria.isNullByName("TIPO")) {
            setTitle("Contactos por Tipo");
        } else {
            switch (criteria.getCharByName("TIPO")) {
                case 'C':
                    setTitle("Clientes");
                    break;
                case 'P':
                    setTitle("Proveedores");
                    break;
                case 'A':
                    setTitle("Acreedores");
                    break;
                case 'B':
                    setTitle("Bancos");
                    break;
                case 'R':
                    setTitle("Representantes");
                    break;
                case 'O':
                    setTitle("Operarios");
                    break;
                case 'X':
                    setTitle("Contactos");
                    break;
                default:
                    throw new AssertionError();
            }
        }
        super.search(startingPoint, criteria, direction);
    }
    
    @Override
    public String getKeyForCriteria(Row criteria) {
        // Expects a criteria row with TIPO set; for example 'P' gives "PROVEEDORES".
        switch (criteria.getCharByName("TIPO")) {
            case 'C':
                return "CLIENTES";
            case 'P':
                return "PROVEEDORES";
            case 'A':
                return "ACREEDORES";
            case 'B':
                return "BANCOS";
            case 'R':
                return "REPRESENTANTES";
            case 'O':
                return "OPERARIOS";
            case 'X':
                return "CONTACTOS";
            default:
                throw new AssertionError();
        }
    }
    
}
