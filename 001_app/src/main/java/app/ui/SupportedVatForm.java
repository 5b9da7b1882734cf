/*
 * Window for the input-VAT register. The constructor creates the detail form, then the payments
 * form, which links to the detail form as its parent. It then wraps the detail form in an internal
 * frame and builds its layout last, after both forms exist. Two static builders return lookup
 * dialogs over IVASOP: one for general search, with tax columns and searches by series and
 * contact, and one for DUA records ordered newest first by DUA register date.
 */
package app.ui;

import lib.util.XDate;

public class SupportedVatForm extends InvoiceTaxForm {

   SupportedVatDetailForm detailPanel;
   VatPaymentsForm paymentsPanel;


   public SupportedVatForm(Application app, AccountingParams model) {
      super(app, model);

      detailPanel = new SupportedVatDetailForm(this);
      // VatPaymentsForm reads owner.detailPanel in its constructor to link to it, so the detail
      // form must be created first.
      paymentsPanel = new VatPaymentsForm(this);

      taxForm = new DerivedInternalFrame(this, detailPanel);
      detailPanel.setRedirectForm((DataForm) null);
      detailPanel.buildLayout();
   }


   public static LookupDialog buildSupportedVatDefinition(Application app, AccountingParams model) {
      LookupDialog vatDef = new LookupDialog(app, "Registro de IVA Soportado", "IVASOP", "ANYO,SERIE,NUMERO");
      vatDef.addColumn("ANYO", "Año", 4, "ANYO,SERIE,NUMERO");
      vatDef.addKeyColumn("SERIE", "S", 2, "ANYO,SERIE,NUMERO");
      vatDef.addColumn("NUMERO", "Nº", 6, "ANYO,SERIE,NUMERO");
      vatDef.addColumnLabeled("FECHAREG", "Fecha", "SERIE,FECHAREG,ANYO,NUMERO");
      vatDef.addKeyColumn("CONTIP", "T", 1, "ANYO,CONTIP,CONCOD,SERIE,NUMERO");
      vatDef.addColumn("CONCOD", "Cód.", model.getSummaryLevel(), "ANYO,CONTIP,CONCOD,SERIE,NUMERO");
      // CONTACTOS is joined on CONTIP,CONCOD matching TIPO,CODIGO. This makes X.NOMBREF available
      // for the Sujeto Pasivo column and for the contact search below.
      vatDef.addRelatedColumn("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
      vatDef.addLookupNumericColumn("X.NOMBREF", "Sujeto Pasivo", 30);

      // The flag is true when the company has no equivalence surcharge (PARIVA.REQUIV, as INF_IVA
      // reads it): the RECBIM bases then hold non-deductible VAT and count in the total.
      addTaxColumns(vatDef, !model.getVatParams().isEquivalenceSurcharge());

      // The series table IVASSOP is joined the same way, so S.NOMBRE can be set as a key and
      // searched together with SERIE.
      vatDef.addRelatedColumn("SERIE", "CODIGO", "IVASSOP S");
      vatDef.setKey("S.NOMBRE");
      vatDef.addAdvancedSearch("SERIE,S.NOMBRE", "CODIGO,NOMBRE", app.getSearchDialog("IVASSOP"), new Object[0]);
      vatDef.addAdvancedSearch("CONTIP,CONCOD,X.NOMBREF", "TIPO,CODIGO,NOMBREF", app.getSearchDialog("CONTACTOS"), new Object[0]);
      return vatDef;
   }


   public static LookupDialog buildDuaVatDefinition(Application app, AccountingParams model) {
      LookupDialog vatDef = new LookupDialog(app, "Registro de IVA Soportado", "IVASOP", "ANYO,SERIE,NUMERO");
      // Every column built with dateOrder gets this one descending order: DUA register date, then
      // year, series and number.
      String dateOrder = "DUAFECHAREG DESC,ANYO DESC,SERIE DESC,NUMERO DESC";
      vatDef.addColumnLabeled("DUAFECHAREG", "Reg. DUA", dateOrder);
      vatDef.addColumnLabel("DUAFECHA", "Fecha DUA");
      vatDef.addLookupNumericColumn("DUANUMERO", "Número DUA", 15);
      vatDef.setKey("CONTIP");
      vatDef.setKey("CONCOD");
      vatDef.addRelatedColumn("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
      vatDef.addLookupNumericColumn("X.NOMBREF", "Sujeto", 20);
      vatDef.addLookupNumericColumn("DOCUMENTO", "Documento", 10);
      vatDef.addColumn("ANYO", "Año", 4, dateOrder);
      vatDef.addKeyColumn("SERIE", "S", 2, dateOrder);
      vatDef.addColumn("NUMERO", "Nº", 6, dateOrder);

      // The criteria row holds a single DUAFECHAREG value set to a fixed date, so the dialog opens
      // with a preset register-date criterion.
      Row criteria = new Row("DUAFECHAREG");
      criteria.setValueByName("DUAFECHAREG", new XDate("01-01-1900"));
      vatDef.setCriteria(criteria);
      return vatDef;
   }

}
