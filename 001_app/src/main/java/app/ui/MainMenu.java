/*
 * Builds the application menu tree, all in the constructor. A Principal group comes first at the
 * top level, then a Menús group holding the accounting, tax, collections, payments and personnel
 * sections. Each leaf is added as a form, a listing or a process, with a key, a visible label and
 * sometimes the configure icon. Menu order is simply call order. Accounting-dependent entries are
 * added only when AccountingParams.isEnabled() returns true. Every section method is protected
 * except the remittances, banks and contacts builders, so subclasses can replace or extend whole
 * sections.
 */
package app.ui;

/**
 *  Defines the application menu tree
 */
public class MainMenu extends ReportSettings {
    /**
     * Parent of every section after Principal. It is assigned only after addPrincipalMenu has run,
     * so that method must not use it.
     */
    protected final ReportTreeNode menuRoot;

    public MainMenu() {
        // Principal is added through addGroup with no parent, so it sits at the top level next to
        // Menús rather than inside it.
        addPrincipalMenu();
        menuRoot = addGroup("Menús");
        addAccountingMenu();
        addTaxMenu();
        addCollectionsMenu();
        addPaymentsMenu();
        // True keeps the contacts import process in the menu.
        addPersonnelMenu(true);
    }

    /**
     * Children are placed by the node passed in, not by the source indentation; container is
     * reused for each subgroup in turn.
     */
    protected void addPrincipalMenu() {
        ReportTreeNode parent = addGroup("Principal");
            addProcess(parent, "CambioEjercicio", "C. Empresa / Año");
            ReportTreeNode container = addGroup(parent, "Formas de Pago");
                addForm(container, "FORMASPAGO", "Mantenimiento");
                addForm(container, "FORMASPAGOT", "Tipos");
            // The company entries go into an Otros subgroup created inline inside Principal.
            addCompanyMenu(addGroup(parent, "Otros"));
            container = addGroup(parent, "Copia Seguridad");
                addProcess(container, "Backup", "Guardar");
                addProcess(container, "Restore", "Restaurar");
    }

    /**
     * Adds company-wide entries to the given group. The digital certificate and maximum-date
     * change carry the configure icon.
     */
    protected void addCompanyMenu(ReportTreeNode parent) {
        addForm(parent, "LOGOTIPOS", "Logotipos");
        addForm(parent, "MEMBRETES", "Membretes");
        addForm(parent, "PARKEYSTORE", "Certificado Digital", Icons.configureIcon);
        addForm(parent, "MONEDAS", "Monedas");
        addProcess(parent, "CambioFechaMax", "C. Fecha Máxima", Icons.configureIcon);
    }

    /**
     * Builds the Contable section; subgroups appear in call order, and the journal-types form is
     * added last, straight under Contable.
     */
    protected void addAccountingMenu() {
        ReportTreeNode parent;

        // When accounting is disabled, the whole Contable section is left out and nothing is added
        // under menuRoot here.
        if (!AccountingParams.isEnabled())
            return;     // Funcionalidad no soportada en este sistema

        parent = addGroup(menuRoot, "Contable");
            ReportTreeNode container = addGroup(parent, "Cuentas");
                addForm(container, "CUENTAS", "Mantenimiento");
                addForm(container, "ApuntesCuentas", "Consulta de Apuntes");
                addForm(container, "ApuntesRepasar", "Repaso de Apuntes");
                // The same key can serve both a form and a listing, because the add method used
                // tells the entry kinds apart.
                addListing(container, "CUENTAS", "Listado");
                addListing(container, "SaldosCuentas", "Listado Saldos");
                addListing(container, "FichasCuentas", "Listado Fichas");
                addProcess(container, "CuentasmovCambiar", "C. Cuenta Movimiento");
                addProcess(container, "CambioNivMov", "C. Nivel Movimiento", Icons.configureIcon);
                addProcess(container, "ImportarCuentas", "Importación");

            container = addGroup(parent, "Asientos");
                addForm(container, "ASIENTOS", "Mantenimiento");
                addListing(container, "Descuadres", "Descuadres");
                addListing(container, "Diario", "Diario");
                addListing(container, "DiarioMensual", "Diario Mensual");
                addListing(container, "AsientosPorNum", "Asientos por Número");
                addProcess(container, "AsientosBloquear", "Bloqueo de Asientos");
                addProcess(container, "RenumerarAsientos", "Renumeración");
                addProcess(container, "ImportarAsientos", "Importación");

            container = addGroup(parent, "Extractos");
                addListing(container, "ExtractoCuentas", "Extracto Cuentas");
                addListing(container, "SeleccionApuntes", "Selección Apuntes");

            // Maintenance forms for balances, their headings' accounts and addends sit next to the
            // listings that print them.
            container = addGroup(parent, "Balances");
                addListing(container, "BalanceSumasYSaldos", "Sumas y Saldos");
                addListing(container, "BalanceComprobacion", "Comprobación");
                addListing(container, "Balance", "Oficiales");
                addForm(container, "BALANCES", "Mantenimiento");
                addForm(container, "BALEPICU", "Cuentas Epígrafes");
                addForm(container, "BALEPISUM", "Sumandos Epígrafes");
                addListing(container, "DefBalance", "Definición");
                addListing(container, "CompBalances", "Comprobación Bal.");

            container = addGroup(parent, "Amortizaciones");
                addForm(container, "AMORTIZ", "Fichas");
                addForm(container, "AMORTIP", "Tipos");
                addListing(container, "AMORTIZ", "Listado");
                addListing(container, "AmortizFichas", "Fichas");
                addListing(container, "AmortizPrevision", "Previsión");
                addProcess(container, "AmortizRealizar", "Realizar");
                addProcess(container, "AmortizDeshacer", "Deshacer");
                addForm(container, "ConfigAmortiz", "Configuración", Icons.configureIcon);
                addProcess(container, "ImportarAmortiz", "Importación");

            container = addGroup(parent, "Inventario");
                addForm(container, "INVENCAB", "Mantenimiento");
                addListing(container, "InventarioComprobacion", "Comprobación");
                addListing(container, "InventarioContable", "Inventario Contable");
                addForm(container, "ConfigInven", "Configuración", Icons.configureIcon);
                addProcess(container, "ImportarInventario", "Importación");

            container = addGroup(parent, "Conceptos");
                addForm(container, "CONCONT", "Mantenimiento");
                addListing(container, "CONCONT", "Listado");

            container = addGroup(parent, "Imputaciones");
                addForm(container, "IMPUTACIONES", "Mantenimiento");
                addListing(container, "SumasImputaciones", "Sumas");
                
            // Tipos Diario goes straight under Contable, after all the subgroups.
            addForm(parent, "TDIARIOS", "Tipos Diario");
    }

    /**
     * Builds the IVA section. Unlike accounting, it is not gated by isEnabled, so it is always
     * present.
     */
    protected void addTaxMenu() {
        ReportTreeNode parent, container;

        parent = addGroup(menuRoot, "IVA");
            container = addGroup(parent, "Repercutido");
                addForm(container, "IVAREP", "Registro");
                addForm(container, "IVASREP", "Series");
                addListing(container, "IVAREP", "Listado");
                addForm(container, "FORIVAREP", "Formatos", Icons.configureIcon);
                addForm(container, "ConfigIvaRep", "Configuración", Icons.configureIcon);
            container = addGroup(parent, "Soportado");
                addForm(container, "IVASOP", "Registro");
                addForm(container, "IVASSOP", "Series");
                addListing(container, "IVASOP", "Listado");
                addListing(container, "IvaSopProrratas", "Prorratas");
                addProcess(container, "RenumerarIvaSop", "Renumeración");
                addForm(container, "ConfigIvaSop", "Configuración", Icons.configureIcon);
            // Registro is a direct child of IVA, placed between Soportado and Liquidación.
            addListing(parent, "IvaRegistro", "Registro");
            container = addGroup(parent, "Liquidación");
                addProcess(container, "Iva340", "Modelo 340");
                addProcess(container, "Iva347", "Modelo 347");
                addProcess(container, "Iva349", "Modelo 349");
                addListing(container, "Iva303", "Modelo 303");
                addListing(container, "Iva390", "Modelo 390");
            addListing(parent, "IvaConsumos", "Consumos");
            addListing(parent, "Retenciones", "Retenciones");
            addListing(parent, "IvaDiferido", "IVA Diferido");
                // Despite its deeper indentation, this process is added to the IVA group itself,
                // like every call here that passes parent.
                addProcess(parent, "IvaBloquear", "Bloqueo IVA");
            addForm(parent, "IVATIPOS", "Tipos de IVA", Icons.configureIcon);
            addForm(parent, "TIPOSRET", "Tipos Retención", Icons.configureIcon);
                // Importación is likewise a direct child of IVA, the last entry in the section.
                addProcess(parent, "ImportarIva", "Importación");
    }

    /**
     * Builds the Cobros section. Three entries depend on accounting being enabled, and the rest
     * always appear.
     */
    protected void addCollectionsMenu() {
        ReportTreeNode parent;

        parent = addGroup(menuRoot, "Cobros");
            addForm(parent, "COBROS", "Mantenimiento");
            addProcess(parent, "CobrosRealizar", "Realización");
            // The Remesas subgroup is created inside Cobros right after Realización, so it comes
            // before Recibos.
            addRemittancesMenu(parent);

            ReportTreeNode container = addGroup(parent, "Recibos");
                addForm(container, "RECIBOS", "Mantenimiento");
                addListing(container, "RECIBOS", "Impresión");
                // RECIBOS is used three times, as a form, a listing and a process; only the add
                // method tells them apart.
                addProcess(container, "RECIBOS", "Generación");
                addForm(container, "FORRECIBOS", "Formatos", Icons.configureIcon);

            addListing(parent, "CobrosPendientes", "Pendientes");
            addListing(parent, "COBROS", "Listado");
            // The account balances listing needs accounting, so it is added only when that is
            // enabled.
            if (AccountingParams.isEnabled())
                addListing(parent, "SaldosCtasCobros", "Saldos Cuentas");
            addListing(parent, "CobrosDesfase", "Desfase");
            addProcess(parent, "CobrosAsignar", "Asignación");
            addProcess(parent, "CobrosAgrupar", "Agrupación");
            addListing(parent, "CobrosCartas", "Impresión Cartas");
            addForm(parent, "FORCOBROSCARTA", "Formatos Cartas", Icons.configureIcon);
            // The collections configuration form depends on accounting, like the balances listing
            // above.
            if (AccountingParams.isEnabled())
                addForm(parent, "ConfigCobros", "Configuración", Icons.configureIcon);
    }

    /**
     * Private, so subclasses cannot replace the Remesas group apart from addCollectionsMenu.
     */
    private void addRemittancesMenu(ReportTreeNode parent) {
        ReportTreeNode container = addGroup(parent, "Remesas");
            addForm(container, "REMESAS", "Mantenimiento");
            addProcess(container, "RemesasRealizar", "Realización");
            addProcess(container, "RemesasActRiesgos", "Actualización Riesgos");
            addListing(container, "HistoricoImpagados", "Histórico Impagados");
            // The remittances configuration form is added only with accounting enabled.
            if (AccountingParams.isEnabled())
                addForm(container, "ConfigRemesas", "Configuración", Icons.configureIcon);
    }

    /**
     * Builds the Pagos section; cheques and promissory notes, and payment forecasts, get their own
     * subgroups.
     */
    protected void addPaymentsMenu() {
        ReportTreeNode parent, container;

        parent = addGroup(menuRoot, "Pagos");
            addForm(parent, "PAGOS", "Mantenimiento");
            addProcess(parent, "PagosRealizar", "Realización");
            addProcess(parent, "COBROSTAL", "Pagos a Clientes");
            container = addGroup(parent, "Cheques y Pagarés");
                addForm(container, "TALONARIO", "Mantenimiento");
                addProcess(container, "TalonarioCargar", "Cargos");
                addListing(container, "TALONARIO", "Impresión");
                addListing(container, "TalonarioCartas", "Impresión Cartas");
                addForm(container, "FORTALONARIO", "Formatos", Icons.configureIcon);
                addForm(container, "FORTALONCARTA", "Formatos Cartas", Icons.configureIcon);
                // The cheque-book configuration form appears only with accounting enabled.
                if (AccountingParams.isEnabled())
                    addForm(container, "ConfigTalonario", "Configuración", Icons.configureIcon);
            addForm(parent, "DOMPAGOS", "Domiciliaciones");
            container = addGroup (parent, "Previsiones");
                addForm(container, "PAGOSPREV", "Mantenimiento");
                addListing(container, "PAGOSPREV", "Listado");
            addListing(parent, "PagosPendientes", "Pendientes");
            addListing(parent, "PAGOS", "Listado");
            // Balances and configuration for payments both depend on accounting, so one check
            // covers both.
            if (AccountingParams.isEnabled()) {
                addListing(parent, "SaldosCtasPagos", "Saldos Cuentas");
                addForm(parent, "ConfigPagos", "Configuración", Icons.configureIcon);
            }
    }

    /**
     * The flag passes straight to addContactsMenu and decides only whether contacts can be
     * imported.
     */
    protected void addPersonnelMenu(boolean importable) {
        ReportTreeNode parent = addGroup(menuRoot, "Personal");
            addPartnersMenu(parent);
            // parent is reassigned to the new Contactos group inside Personal, so the contacts
            // entries land there and not in Personal itself.
            parent = addGroup(parent, "Contactos");

            addContactsMenu(parent, importable);
    }

    /**
     * Adds one subgroup for each kind of partner in fixed order, each filled by its own builder.
     */
    protected void addPartnersMenu(ReportTreeNode parent) {
            ReportTreeNode container = addGroup(parent, "Clientes");
                addClientsMenu(container);
            container = addGroup(parent, "Proveedores");
                addSuppliersMenu(container);
            container = addGroup(parent, "Acreedores");
                addCreditorsMenu(container);
            container = addGroup(parent, "Representantes");
                addRepresentativesMenu(container);
            container = addGroup(parent, "Bancos");
                addBanksMenu(container);
    }

    /**
     * Clients, suppliers and creditors each get maintenance, classification and a card listing;
     * representatives and banks have no classification form.
     */
    protected void addClientsMenu(ReportTreeNode parent) {
        addForm     (parent, "CLIENTES",         "Mantenimiento");
        addForm     (parent, "TIPOSCLI",         "Clasificación");
        addListing  (parent, "FichasClientes",   "Fichas");
    }

    protected void addSuppliersMenu(ReportTreeNode parent) {
        addForm     (parent, "PROVEEDORES",      "Mantenimiento");
        addForm     (parent, "TIPOSPRO",         "Clasificación");
        addListing  (parent, "FichasProveedores", "Fichas");
    }

    protected void addCreditorsMenu(ReportTreeNode parent) {
        addForm     (parent, "ACREEDORES",       "Mantenimiento");
        addForm     (parent, "TIPOSACR",         "Clasificación");
        addListing  (parent, "FichasAcreedores", "Fichas");
    }

    protected void addRepresentativesMenu(ReportTreeNode parent) {
        addForm     (parent, "REPRESENTANTES",   "Mantenimiento");
        addListing  (parent, "FichasRepresentantes", "Fichas");
    }

    private void addBanksMenu(ReportTreeNode parent) {
        addForm     (parent, "BANCOS",           "Mantenimiento");
        addListing  (parent, "FichasBancos",     "Fichas");
    }

    /**
     * Private; the maintenance form and listing always appear.
     */
    private void addContactsMenu(ReportTreeNode parent,
                                        boolean importable)
    {
        addForm(parent, "CONTACTOS", "Mantenimiento");
        addListing  (parent, "CONTACTOS", "Listado");
        // The import process is added only when importable is true; the constructor passes true.
        if (importable)
            addProcess (parent, "ImportarPersonal", "Importación");
    }
}
