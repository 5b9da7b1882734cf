/*
 * Builds the table of contents of the application's help manual as a tree of pages, using
 * inherited addPage calls. In each call the first argument names the parent page and the second
 * the page itself, followed by a short title and, when given, a longer title, an icon path and one
 * more page name. The constructor sets the content folders and, unless told not to, adds the root
 * index and then calls the add methods. Each add method adds a section page under the parent it
 * receives, then the children beneath that section. Only the accounting pages, in the chapter list
 * and in the administration section, depend on AccountingParams.isEnabled(); every other page in
 * this class is added whenever the index is built.
 */
package app.ui;

public class HelpManual extends SecurityPolicy {


   //-----

   public HelpManual()
   {
      // The public constructor always builds the full page tree, exactly as passing true to the
      // protected constructor does.
      this(true);
   }



   /**
    * Passing false still sets the title, the notice and the four folder names but adds no pages,
    * so a subclass can add its own, for example by calling addManual with a parent of its choosing
    * or only some of the add methods.
    */
   protected HelpManual(boolean pIndex)
   {
      super("Manual de Cont4", "\u00a9 2000-2013&nbsp; Ejemplo Software, S.L.");

      // The four folder names are set before the pIndex check, so they hold on both constructor
      // paths.
      setFormsFolder("formularios");
      setProcessesFolder("procesos");
      setConfigFolder("configuracion");
      setReportsFolder("informes");

      if (pIndex)
      {
         // Aquí se define el inicio del manual
         String vIndice = "cont/index";
         // A null parent makes cont/index the root, titled Índice with the long title Índice
         // General; every chapter that addManual adds hangs from it.
         addManual(null, vIndice);

         // Documentos and, through addOthers, the Otros section are added only after addManual has
         // returned, so they come after all of its chapters under the same root, and they are not
         // added when addManual is called on its own with another parent.
         addPage(vIndice, "cont/documentos", "Documentos", "Gestión de Documentos");
         addOthers(vIndice);
      }
   }


   // Sin padre, la página es el índice general del manual
   protected void addManual(String pPadre, String pPagina)
   {
      // Worked case: the constructor calls addManual(null, "cont/index"), so the page becomes the
      // root Índice; a call such as addManual("x/index", "cont/index") would instead add a page
      // titled Cont4, long title Manual de Cont4, under x/index. In both cases the chapters below
      // take pPagina as their parent.
      if (pPadre == null) addPage(null, pPagina, "Índice", "Índice General");
      else                addPage(pPadre,  pPagina, "Cont4", "Manual de Cont4");

      // addChapters runs first and also adds the Administración section through addAdministration;
      // the remaining chapters follow it as siblings under pPagina.
      addChapters  (pPagina);
      // The accounting chapter depends on AccountingParams.isEnabled() at the moment the manual
      // is built. A change to that setting afterwards does not add or remove these pages. The same
      // check guards the accounting part of Administración, so both stay in step.
      if (AccountingParams.isEnabled()) addAccounting(pPagina);
      // VAT, collections, payments and personnel are added whatever AccountingParams.isEnabled()
      // returns, so with accounting off they come straight after the pages of addChapters.
      addVat       (pPagina);
      addCollections(pPagina);
      addPayments  (pPagina);
      addPersonnel (pPagina);
   }


   protected void addChapters(String pPadre)
   {
      // Relative path of the configuration icon, passed as the fifth addPage argument; each method
      // that uses it declares its own copy, so changing the icon means changing every such local.
      String vIconConf = "../img/configurar.gif";

      addPage(pPadre, "cont/introduccion", "Introducción");

      // Manejo groups the general usage pages, and Menú Principal is nested one level further
      // down, under Manejo rather than directly under pPadre.
      String vManejo      = "cont/manejo";

      addPage(pPadre,   vManejo, "Manejo", "Manejo de la Aplicación");
      addPage(vManejo,  "cont/iconos",              "Iconos");
      addPage(vManejo,  "cont/teclado",             "Teclado", "Manejo del Teclado");
      addPage(vManejo,  "cont/bases_de_datos",      "Bases de Datos");
      addPage(vManejo,  "cont/tablas_busqueda",     "Tablas / Búsqueda", "Tablas de Búsqueda");
      addPage(vManejo,  "cont/tablas_edicion",      "Tablas / Edición", "Tablas de Edición");
      addPage(vManejo,  "cont/tablas_update",       "Tablas / Actualización", "Tablas de Actualización");
      addPage(vManejo,  "cont/formularios",         "Formularios", "Formularios de Mantenimiento de Datos");
      addPage(vManejo,  "cont/procesos",            "Procesos", "Procesos de Actualización de Datos");
      addPage(vManejo,  "cont/configuracion",       "Configuración", "Diálogos de Configuración");
      addPage(vManejo,  "cont/informes",            "Informes", "Informes y Listados");
      addPage(vManejo,  "cont/formatos",            "Formatos", "Formatos de Impresión");

      String vPrincipal   = "cont/principal";
      addPage(vManejo,  vPrincipal, "Menú Principal", "Menú Principal");
      addPage(vPrincipal, "cont/Pro_CambioEjercicio",  "C. Empresa/Año", "Cambio de Empresa / Año");
      // null fills the icon slot so that the sixth argument can be passed; bases_de_datos is the
      // name of the cont/bases_de_datos page added above, without its cont/ prefix, and both
      // backup pages pass it.
      addPage(vPrincipal, "cont/Pro_Backup",          "Copias Seguridad / Guardar", "Guardar Copia de Seguridad", null, "bases_de_datos");
      addPage(vPrincipal, "cont/Pro_Restore",         "Copias Seguridad / Restaurar", "Restaurar Copia de Seguridad", null, "bases_de_datos");
      // Datos Usuario has to be written out as the long title as well, because the icon argument
      // comes after the long title.
      addPage(vPrincipal, "cont/Pro_DatosUsuario",     "Datos Usuario", "Datos Usuario", vIconConf);
      addPage(vPrincipal, "cont/datos_empresa",        "Datos de la Empresa");

      // Primeros Pasos is added after the whole Manejo subtree, and Administración after it, so
      // both sit at the same level as Manejo under pPadre.
      addPage(pPadre,  "cont/primeros_pasos", "Primeros Pasos");

      addAdministration(pPadre);
   }


   /**
    * Adds Administración with the Impresión page and the Mantenimiento and Utilidades subsections,
    * plus a Contabilidad subsection between those two when accounting is enabled.
    */
   protected void addAdministration(String pPadre)
   {
      String vAdmin       = "cont/administracion";

      addPage(pPadre, vAdmin, "Administración", "Administración de Cont4");
      addPage(vAdmin, "cont/Pro_PARPRINT", "Impresión", "Parámetros de Impresión");

      String vMante       = "cont/admin_mantenimiento";
      addPage(vAdmin, vMante, "Mantenimiento", "Mantenimiento de Empresas y Usuarios");
      addPage(vMante, "cont/Pro_CrearEmpresa", "Crear Empresa");
      addPage(vMante, "cont/Pro_CrearEjercicio", "Crear Ejercicio");
      addPage(vMante, "cont/Frm_SYSUSERS", "Usuarios", "Mantenimiento de Usuarios");
      addPage(vMante, "cont/Frm_MENPERMISOS", "Permisos de Menús");
      addPage(vMante, "cont/Frm_BDDATOS", "Bases de Datos", "Bases de Datos - Accesos");
      addPage(vMante, "cont/Frm_EMPRESAS", "Empresas", "Mantenimiento de Empresas");
      addPage(vMante, "cont/Frm_GEMPRESAS", "Grupos Empresas", "Mantenimiento de Grupos de Empresas");

      if (AccountingParams.isEnabled())
      {
         String vAdContabilidad = "cont/admin_contabilidad";
         addPage(vAdmin, vAdContabilidad, "Contabilidad");
         addPage(vAdContabilidad, "cont/Frm_AdminCuentas", "Cuentas", "Mantenimiento de Cuentas");
      }

      String vUtilidades  = "cont/admin_utilidades";
      addPage(vAdmin, vUtilidades, "Utilidades");
      addPage(vUtilidades, "cont/Pro_BackupAll", "Copia de Seguridad de Todo");
      addPage(vUtilidades, "cont/Pro_UpdateAll", "Actualización Bases de Datos");
   }


   /**
    * In this class it is called only from addManual, behind the isEnabled() check; Contable holds
    * five subsections, Cuentas, Asientos, Balances, Amortizaciones and Inventario, interleaved
    * with single pages added straight under Contable.
    */
   protected void addAccounting(String pPadre)
   {
      String vIconConf = "../img/configurar.gif";

      String vContable = "cont/contable";
      addPage(pPadre, vContable, "Contable");

      String vCuentas  = "cont/cuentas";
      addPage(vContable, vCuentas, "Cuentas");
      addPage(vCuentas, "cont/Frm_CUENTAS",     "Mantenimiento", "Mantenimiento de Cuentas");
      addPage(vCuentas, "cont/Frm_ApuntesCuentas", "Consulta de Apuntes", "Consulta de Apuntes por Cuenta");
      addPage(vCuentas, "cont/Frm_ApuntesRepasar", "Repaso de Apuntes", "Repaso de Apuntes por Cuenta");
      addPage(vCuentas, "cont/Inf_CUENTAS",     "Listado", "Listado de Cuentas");
      addPage(vCuentas, "cont/Inf_SaldosCuentas", "Saldos", "Listado de Saldos de Cuentas");
      addPage(vCuentas, "cont/Inf_FichasCuentas", "Fichas", "Listado de Fichas de Cuentas");
      addPage(vCuentas, "cont/Pro_CuentasmovCambiar", "C. Cuenta Movimiento", "Cambio de Cuenta de Movimiento");
      // Of the account pages, only this one gets the configuration icon.
      addPage(vCuentas, "cont/Pro_CambioNivMov", "C. Nivel Movimiento", "Cambio de Nivel de Movimiento", vIconConf);
      addPage(vCuentas, "cont/Pro_ImportarCuentas", "Importación", "Importación de Cuentas");

      String vAsientos = "cont/asientos";
      addPage(vContable, vAsientos, "Asientos");
      addPage(vAsientos, "cont/Frm_ASIENTOS",    "Mantenimiento", "Mantenimiento de Asientos");
      addPage(vAsientos, "cont/Inf_Descuadres", "Descuadres", "Listado de Descuadres");
      addPage(vAsientos, "cont/Inf_Diario",      "Diario", "Listado de Diario");
      addPage(vAsientos, "cont/Inf_DiarioMensual", "Diario Mensual", "Listado de Diario Mensual");
      addPage(vAsientos, "cont/Inf_AsientosPorNum", "Asientos por Número", "Listado de Asientos por Número");
      addPage(vAsientos, "cont/Pro_AsientosBloquear", "Bloqueo", "Bloqueo de Asientos");
      addPage(vAsientos, "cont/Pro_RenumerarAsientos", "Renumerador", "Renumerador de Asientos");
      addPage(vAsientos, "cont/Pro_ImportarAsientos", "Importación", "Importación de Asientos");

      // Extracto de Cuentas and Selección de Apuntes hang directly from Contable, between the
      // Asientos and Balances subsections, with no section page of their own.
      addPage(vContable, "cont/Inf_ExtractoCuentas", "Extracto de Cuentas");
      addPage(vContable, "cont/Inf_SeleccionApuntes", "Selección de Apuntes");

      String vBalances = "cont/balances";
      addPage(vContable, vBalances, "Balances");
      addPage(vBalances, "cont/Inf_BalanceSumasYSaldos", "Sumas y Saldos", "Balance de Sumas y Saldos");
      addPage(vBalances, "cont/Inf_BalanceComprobacion", "Comprobación", "Balance de Comprobación");
      addPage(vBalances, "cont/Inf_Balance",             "Oficiales", "Balances Oficiales");
      // Short titles with a slash, such as Definición / Mantenimiento, keep these definition pages
      // as plain children of Balances; no Definición section page is added.
      addPage(vBalances, "cont/Frm_BALANCES",           "Definición / Mantenimiento", "Mantenimiento de Balances");
      addPage(vBalances, "cont/Frm_BALEPICU",           "Definición / Cuentas Epígrafes", "Cuentas de Epígrafes de Balances");
      addPage(vBalances, "cont/Frm_BALEPISUM",          "Definición / Sumandos Epígrafes", "Sumandos de Epígrafes de Balances");
      addPage(vBalances, "cont/Inf_DefBalance",         "Definición / Listado", "Listado de Definición de Balances");
      addPage(vBalances, "cont/Inf_CompBalances",         "Definición / Listado Comprobación", "Listado de Comprobación de Balances");

      String vAmortiz  = "cont/amortiz";
      addPage(vContable, vAmortiz, "Amortizaciones");
      addPage(vAmortiz, "cont/amormet",          "Métodos", "Métodos de Amortización");
      addPage(vAmortiz, "cont/Frm_AMORTIZ",      "Fichas", "Fichas de Amortización");
      addPage(vAmortiz, "cont/Frm_AMORTIP",      "Tipos", "Tipos de Amortización");
      addPage(vAmortiz, "cont/Inf_AMORTIZ",      "Listado", "Listado de Amortizaciones");
      addPage(vAmortiz, "cont/Inf_AmortizFichas","Listado Fichas", "Listado de Fichas de Amortización");
      addPage(vAmortiz, "cont/Inf_AmortizPrevision", "Listado Previsión", "Listado de Previsión de Amortización");
      addPage(vAmortiz, "cont/Pro_AmortizRealizar",  "Realizar", "Realizar Amortización");
      addPage(vAmortiz, "cont/Pro_AmortizDeshacer",  "Deshacer", "Deshacer Amortización");
      addPage(vAmortiz, "cont/Frm_ConfigAmortiz", "Configuración", "Configuración de Amortizaciones", vIconConf);
      addPage(vAmortiz, "cont/Pro_ImportarAmortiz", "Importación", "Importación de Fichas de Amortización");

      String vInventario = "cont/inventario";
      addPage(vContable, vInventario, "Inventario");
      addPage(vInventario, "cont/Frm_INVENCAB", "Mantenimiento", "Mantenimiento de Inventario");
      addPage(vInventario, "cont/Inf_InventarioComprobacion", "Comprobación", "Listado de Comprobación de Inventario");
      addPage(vInventario, "cont/Inf_InventarioContable", "I. Contable", "Inventario Contable");
      addPage(vInventario, "cont/Frm_ConfigInven", "Configuración", "Configuración Inventario Contable", vIconConf);
      addPage(vInventario, "cont/Pro_ImportarInventario", "Importación", "Importación de Inventario Contable");

      addPage(vContable, "cont/Frm_CONCONT", "Conceptos", "Conceptos Contables");
      addPage(vContable, "cont/Inf_CONCONT", "Listado Conceptos", "Listado de Conceptos Contables");

      // Imputaciones follows the same pattern: two pages directly under Contable whose short
      // titles share a prefix, with no subsection page.
      addPage(vContable, "cont/Frm_IMPUTACIONES", "Imputaciones / Mantenimiento",     "Mantenimiento de Imputaciones");
      addPage(vContable, "cont/Inf_SumasImputaciones", "Imputaciones / Sumas", "Listado de Sumas de Imputaciones");

      addPage(vContable,  "cont/Frm_TDIARIOS", "Tipos de Diario");
   }


   /**
    * Adds IVA with the Repercutido and Soportado subsections first, then the general VAT pages
    * directly under IVA.
    */
   protected void addVat(String pPadre)
   {
      String vIconConf = "../img/configurar.gif";

      String vIva      = "cont/iva";
      addPage(pPadre,  vIva, "IVA");

      String vIvaOut   = "cont/iva_rep";
      addPage(vIva, vIvaOut, "Repercutido", "IVA Repercutido");
      addPage(vIvaOut, "cont/Frm_IVAREP", "Registro", "Registro de IVA Repercutido");
      addPage(vIvaOut, "cont/Frm_IVASREP", "Series", "Series de IVA Repercutido");
      addPage(vIvaOut, "cont/Inf_IVAREP", "Listado", "Listado de IVA Repercutido");
      // Format pages pass formatos, the name of the cont/formatos page from addChapters, as the
      // sixth argument, together with the configuration icon.
      addPage(vIvaOut, "cont/Frm_FORIVAREP", "Formatos", "Formatos de IVA Repercutido", vIconConf, "formatos");
      addPage(vIvaOut, "cont/Frm_ConfigIvaRep", "Configuración", "Configuración IVA Repercutido", vIconConf);

      String vIvaIn    = "cont/iva_sop";
      addPage(vIva,    vIvaIn, "Soportado", "IVA Soportado");
      addPage(vIvaIn, "cont/Frm_IVASOP", "Registro", "Registro de IVA Soportado");
      addPage(vIvaIn, "cont/Frm_IVASSOP", "Series", "Series de IVA Soportado");
      addPage(vIvaIn, "cont/Inf_IVASOP", "Listado", "Listado de IVA Soportado");
      addPage(vIvaIn, "cont/Inf_IvaSopProrratas", "Informe Prorratas", "Informe de Prorratas de IVA Soportado");
      addPage(vIvaIn, "cont/Pro_RenumerarIvaSop", "Renumerador", "Renumerador IVA Soportado");
      addPage(vIvaIn, "cont/Frm_ConfigIvaSop", "Configuración", "Configuración IVA Soportado", vIconConf);

      addPage(vIva,    "cont/Inf_IvaRegistro", "Listado Registro", "Listado del Registro de IVA");

      // The five Liquidación pages are siblings under IVA, told apart only by the model number in
      // their short titles; the first three use Pro_ page names and the last two Inf_ names.
      addPage(vIva,    "cont/Pro_Iva340",      "Liquidación / Modelo 340" , "Liquidación de IVA - Modelo 340");
      addPage(vIva,    "cont/Pro_Iva347",      "Liquidación / Modelo 347" , "Liquidación de IVA - Modelo 347");
      addPage(vIva,    "cont/Pro_Iva349",      "Liquidación / Modelo 349" , "Liquidación de IVA - Modelo 349");
      addPage(vIva,    "cont/Inf_Iva303",      "Liquidación / Modelo 303" , "Informe de Liquidación de IVA - Modelo 303");
      addPage(vIva,    "cont/Inf_Iva390",      "Liquidación / Modelo 390" , "Informe de Liquidación de Iva - Modelo 390");
      addPage(vIva,    "cont/Inf_IvaConsumos", "Consumos",  "Informe de Consumos");
      addPage(vIva,    "cont/Inf_Retenciones", "Retenciones", "Listado de Retenciones");
      addPage(vIva,    "cont/Pro_IvaBloquear", "Bloqueo", "Proceso de Bloqueo de IVA");
      addPage(vIva,    "cont/Inf_IvaDiferido", "IVA Diferido", "Listado de IVA Diferido");
      addPage(vIva,    "cont/Frm_IVATIPOS",    "Tipos de IVA", "Tipos de IVA", vIconConf);
      addPage(vIva,    "cont/Frm_TIPOSRET",    "Tipos de Retención", "Tipos de Retención", vIconConf);
      addPage(vIva,    "cont/Pro_ImportarIva", "Importación",     "Importación de IVA");
   }


   /**
    * Adds Cobros with the Remesas and Recibos subsections; two collection pages come before those
    * subsections and the rest are added directly under Cobros after them.
    */
   protected void addCollections(String pPadre)
   {
      String vIconConf = "../img/configurar.gif";

      String vHaberes = "cont/cobros";
      addPage(pPadre,  vHaberes, "Cobros");
      addPage(vHaberes, "cont/Frm_COBROS", "Mantenimiento", "Mantenimiento de Cobros");
      addPage(vHaberes, "cont/Pro_CobrosRealizar", "Realización", "Realización de Cobros");

      String vRemesas = "cont/remesas";
      addPage(vHaberes, vRemesas, "Remesas");
      addPage(vRemesas, "cont/Frm_REMESAS",    "Mantenimiento", "Mantenimiento de Remesas");
      addPage(vRemesas, "cont/Pro_RemesasRealizar", "Realización", "Realización de Remesas");
      addPage(vRemesas, "cont/Pro_RemesasActRiesgos", "Actualización de Riesgos");
      addPage(vRemesas, "cont/Inf_HistoricoImpagados", "Histórico de Impagados");
      addPage(vRemesas, "cont/Frm_ConfigRemesas", "Configuración", "Configuración de Remesas", vIconConf);

      String vRecibos = "cont/recibos";
      addPage(vHaberes, vRecibos, "Recibos");
      addPage(vRecibos, "cont/Frm_RECIBOS",   "Mantenimiento", "Mantenimiento de Recibos");
      addPage(vRecibos, "cont/Inf_RECIBOS",   "Impresión", "Impresión de Recibos");
      addPage(vRecibos, "cont/Pro_RECIBOS",   "Generación", "Generación de Recibos");
      addPage(vRecibos, "cont/Frm_FORRECIBOS", "Formatos", "Formatos de Recibos", vIconConf, "formatos");

      addPage(vHaberes, "cont/Inf_CobrosPendientes", "Pendientes", "Listado de Cobros Pendientes");
      addPage(vHaberes, "cont/Inf_COBROS",   "Listado", "Listado de Cobros");
      addPage(vHaberes, "cont/Inf_SaldosCtasCobros", "Saldos Cuentas", "Cobros - Comprobación de Saldos de Cuentas");
      addPage(vHaberes, "cont/Inf_CobrosDesfase", "Desfase", "Listado de Desfase de Cobros");
      addPage(vHaberes, "cont/Pro_CobrosAsignar", "Asignación", "Asignación de Cobros");
      addPage(vHaberes, "cont/Pro_CobrosAgrupar", "Agrupación", "Agrupación de Cobros Pendientes");
      addPage(vHaberes, "cont/Inf_CobrosCartas", "Impresión Cartas", "Impresión de Cartas de Cobros");
      // Unlike the recibo format page, the letter format page passes the icon but no sixth
      // argument.
      addPage(vHaberes, "cont/Frm_FORCOBROSCARTA", "Formatos Cartas", "Formatos de Cartas de Cobros", vIconConf);
      addPage(vHaberes, "cont/Frm_ConfigCobros", "Configuración", "Configuración de Cobros", vIconConf);
  }


   /**
    * Pagos is one flat section: Cheques y Pagarés and Previsiones Pagos are grouped only by the
    * prefix of their short titles, not by subsection pages.
    */
   protected void addPayments(String pPadre)
   {
      String vIconConf = "../img/configurar.gif";

      String vDebes  = "cont/pagos";
      addPage(pPadre,  vDebes, "Pagos");

      addPage(vDebes, "cont/Frm_PAGOS",    "Mantenimiento", "Mantenimiento de Pagos");
      addPage(vDebes, "cont/Pro_PagosRealizar", "Realización", "Realización de Pagos");
      addPage(vDebes, "cont/Pro_COBROSTAL",      "Pagos a Clientes", "Realización de Pagos a Clientes");
      addPage(vDebes, "cont/Frm_TALONARIO",    "Cheques y Pagarés / Mantenimiento", "Mantenimiento de Cheques y Pagarés");
      addPage(vDebes, "cont/Pro_TalonarioCargar", "Cheques y Pagarés / Cargos", "Cargos de Cheques y Pagarés");
      addPage(vDebes, "cont/Inf_TALONARIO",      "Cheques y Pagarés / Impresión", "Impresión de Cheques y Pagarés");
      addPage(vDebes, "cont/Inf_TalonarioCartas", "Cheques y Pagarés / Impresión Cartas", "Impresión de Cartas de Cheques y Pagarés");
      addPage(vDebes, "cont/Frm_FORTALONARIO",   "Cheques y Pagarés / Formatos", "Formatos de Cheques y Pagarés", vIconConf, "formatos");
      addPage(vDebes, "cont/Frm_FORTALONCARTA",  "Cheques y Pagarés / Formatos Cartas", "Formatos de Cartas de Cheques y Pagarés", vIconConf, "formatos");
      addPage(vDebes, "cont/Frm_ConfigTalonario", "Cheques y Pagarés / Configuración", "Configuración de Cheques y Pagarés", vIconConf);

      addPage(vDebes, "cont/Frm_DOMPAGOS",    "Domiciliaciones", "Mantenimiento de Domiciliaciones de Pagos");
      addPage(vDebes, "cont/Frm_PAGOSPREV", "Previsiones Pagos / Mantenimiento", "Mantenimiento de Previsiones de Pago");
      addPage(vDebes, "cont/Inf_PAGOSPREV", "Previsiones Pagos / Listado", "Listado de Previsiones de Pago");
      addPage(vDebes, "cont/Inf_PagosPendientes", "Pendientes", "Listado de Pagos Pendientes");
      addPage(vDebes, "cont/Inf_PAGOS",    "Listado", "Listado de Pagos");
      addPage(vDebes, "cont/Inf_SaldosCtasPagos", "Saldos Cuentas", "Pagos - Comprobación de Saldos de Cuentas");
      addPage(vDebes, "cont/Frm_ConfigPagos", "Configuración", "Configuración de Pagos", vIconConf);
   }


   /**
    * Each helper receives vPersonal, so its pages become siblings under Personal rather than
    * subsections; the import page is added last, after every helper has run.
    */
   protected void addPersonnel(String pPadre)
   {
      String vPersonal  = "cont/personal";
      addPage(pPadre,  vPersonal, "Personal");

      addCustomers(vPersonal);
      addSuppliers(vPersonal);
      addCreditors(vPersonal);
      addRepresentatives(vPersonal);
      addBanks(vPersonal);
      addContacts(vPersonal);
      addPage(vPersonal,  "cont/Pro_ImportarPersonal", "Importación", "Importación de Contactos");
   }


   /**
    * Adds the customer pages directly under pPadre with no section page of their own; suppliers
    * and creditors repeat this three-page pattern, while representatives and banks get two pages
    * each.
    */
   protected void addCustomers(String pPadre)
   {
      addPage(pPadre, "cont/Frm_CLIENTES", "Clientes");
      addPage(pPadre, "cont/Frm_TIPOSCLI", "Clientes / Tipos Clasificación", "Tipos de Clasificación de Clientes");
      addPage(pPadre, "cont/Inf_FichasClientes",  "Clientes / Fichas", "Listado de Fichas de Clientes");
   }


   protected void addSuppliers(String pPadre)
   {
      addPage(pPadre, "cont/Frm_PROVEEDORES", "Proveedores");
      addPage(pPadre, "cont/Frm_TIPOSPRO", "Proveedores / Tipos Clasificación", "Tipos de Clasificación de Proveedores");
      addPage(pPadre, "cont/Inf_FichasProveedores",  "Proveedores / Fichas", "Listado de Fichas de Proveedores");
   }


   protected void addCreditors(String pPadre)
   {
      addPage(pPadre, "cont/Frm_ACREEDORES", "Acreedores");
      addPage(pPadre, "cont/Frm_TIPOSACR", "Acreedores / Tipos Clasificación", "Tipos de Clasificación de Acreedores");
      addPage(pPadre, "cont/Inf_FichasAcreedores",  "Acreedores / Fichas", "Listado de Fichas de Acreedores");
   }


   protected void addRepresentatives(String pPadre)
   {
      addPage(pPadre, "cont/Frm_REPRESENTANTES", "Representantes");
      addPage(pPadre, "cont/Inf_FichasRepresentantes",  "Representantes / Fichas", "Listado de Fichas de Representantes");
   }


   protected void addBanks(String pPadre)
   {
      addPage(pPadre, "cont/Frm_BANCOS", "Bancos");
      addPage(pPadre, "cont/Inf_FichasBancos",  "Bancos / Fichas", "Listado de Fichas de Bancos");
   }


   /**
    * Contacts use a bare Listado short title, unlike the Entity / Fichas titles of the other
    * helpers.
    */
   protected void addContacts(String pPadre)
   {
      addPage(pPadre, "cont/Frm_CONTACTOS",      "Contactos");
      addPage(pPadre, "cont/Inf_CONTACTOS",      "Listado", "Listado de Contactos");
   }


   /**
    * In this class it is called only from the constructor, with the root index as parent, so Otros
    * sits beside the chapters but outside the set that addManual builds.
    */
   protected void addOthers(String pPadre)
   {
      String vIconConf = "../img/configurar.gif";

      String vOtros   = "cont/otros";
      addPage(pPadre, vOtros, "Otros");

      addPage(vOtros, "cont/Frm_FORMASPAGO", "Formas de Pago");
      addPage(vOtros, "cont/Frm_FORMASPAGOT", "Tipos de Formas de Pago");
      addPage(vOtros, "cont/Frm_LOGOTIPOS",   "Logotipos");
      addPage(vOtros, "cont/Frm_MEMBRETES",   "Membretes");
      addPage(vOtros, "cont/Frm_MONEDAS",     "Monedas");

      String vCertificado = "Certificado Digital";
      // The same string serves as short and long title because the icon argument follows the long
      // title.
      addPage(vOtros, "cont/Frm_PARKEYSTORE", vCertificado, vCertificado, vIconConf);

      // Of the Otros pages, only the certificate and the maximum-date change take the
      // configuration icon; Cierre del Ejercicio is the last page the manual adds.
      addPage(vOtros, "cont/Pro_CambioFechaMax",  "C. Fecha Máxima", "Cambio Fecha Máxima", vIconConf);
      addPage(vOtros, "cont/Pro_CierreEjercicio", "Cierre del Ejercicio");
   }

}
