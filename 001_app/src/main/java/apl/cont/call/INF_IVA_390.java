/*
 * Sorts each invoice amount read from three source queries into twenty rate-keyed TreeMaps, then
 * lays those maps out as report rows with running totals. accumulate(SQLQuery) reads one row of
 * repQuery, sopQuery or duaQuery. It calls the private accumulate once per base field and once per
 * rate slot 1–3. The private overload negates and converts each amount, then routes it by issued
 * flag, operation type, register type and regime flags, sometimes into two maps. reset() walks the
 * maps in a fixed order, summing them into title, group and type totals, and subtracts the
 * deductible total from the accrued total. close() clears every map so the next run starts empty.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the annual VAT summary. Each TreeMap holds rate groups filled by addToGroup during
 * accumulation; reset() lays them out as report rows.
 */
public class INF_IVA_390 extends INF_IVA_303_390 {
	/**
	 * Every map is filled through the inherited addToGroup and holds SQLRow values whose BASE and
	 * IMPORTE reset() sums; all twenty are listed in close() so none keeps sums between runs.
	 */
	private TreeMap ordinaryRegime = new TreeMap();
	private TreeMap generalRegimeVolume = new TreeMap();
	private TreeMap usedGoodsRegime = new TreeMap();
	private TreeMap intraEuDeliveries = new TreeMap();
	private TreeMap exports = new TreeMap();
	private TreeMap investmentGoodsDeliveries = new TreeMap();
	/**
	 * Filled only from the RECBIM/RECPOR/RECIMP slots of issued rows with operation type N, passed
	 * as an explicit target that bypasses normal routing.
	 */
	private TreeMap surcharge = new TreeMap();
	private TreeMap exemptNoDeduction = new TreeMap();
	private TreeMap notSubject = new TreeMap();
	private TreeMap usedGoodsVolume = new TreeMap();
	private TreeMap domesticCurrentDeductible = new TreeMap();
	private TreeMap domesticInvestmentDeductible = new TreeMap();
	private TreeMap reverseChargeOther = new TreeMap();
	private TreeMap intraEuGoods = new TreeMap();
	private TreeMap intraEuCurrentDeductible = new TreeMap();
	private TreeMap intraEuInvestmentDeductible = new TreeMap();
	private TreeMap intraEuServices = new TreeMap();
	private TreeMap importCurrentDeductible = new TreeMap();
	private TreeMap importInvestmentDeductible = new TreeMap();
	private TreeMap exemptImports = new TreeMap();
	/**
	 * Built in the static block with seven columns and shared by every row this report creates.
	 */
	private static final SQLRowType rowType;

	public INF_IVA_390() {
		setReturnRowType(rowType);
	}

	@Override
	protected void accumulate(SQLQuery sql) {
		// The source is recognised by reference identity against the inherited query fields, so a
		// row from any other query fails the assertion below when assertions are enabled.
		boolean issued = sql == repQuery;
		boolean isImport = sql == duaQuery;
		// REBU is read only for issued rows and RECC only for sopQuery rows; other sources treat
		// both flags as false.
		boolean specialUsedGoods = issued ? sql.getBoolean("S.REBU") : false;
		boolean reverseCharge = sql.getBoolean("S.ISP");
		boolean cashRegime = sql == sopQuery ? sql.getBoolean("RECC") : false;
		assert issued || sql == sopQuery || isImport;
		String invoiceType = sql.getString("S.TIPOFAC");
		String registerType = sql.getString("S.TIPOREG");
		String operationType = sql.getString("S.TIPOPER");
		// Import rows use a rate of one, so the private accumulate skips conversion and keeps
		// their stored amounts.
		BigDecimal exchangeRate = isImport ? CTES.UNO : sql.getBigDecimal("CAMBIO");
		// Base-only fields pass a zero rate and zero amount, which for issued type N rows selects
		// the zero-rate branch.
		if (isImport)
			accumulate(false, invoiceType, registerType, operationType, specialUsedGoods, reverseCharge, cashRegime,
				   exchangeRate, sql.getBigDecimal("DUABASEEX"), CTES.CERO, CTES.CERO, null);
		else {
			accumulate(issued, invoiceType, registerType, operationType, specialUsedGoods, reverseCharge, cashRegime,
				   exchangeRate, sql.getBigDecimal("BASEEX"), CTES.CERO, CTES.CERO, null);
			accumulate(issued, invoiceType, registerType, operationType, specialUsedGoods, reverseCharge, cashRegime,
				   exchangeRate, sql.getBigDecimal("GASTOSF"), CTES.CERO, CTES.CERO, null);
		}
		// Each slot has base, percent and amount columns named with its number, for example
		// IVABIM2, IVAPOR2 and IVAIMP2.
		for (int i = 1; i <= 3; i++) {
			if (isImport)
				accumulate(false, invoiceType, registerType, operationType, specialUsedGoods, reverseCharge, cashRegime,
					   exchangeRate, sql.getBigDecimal(new StringBuilder().append("DUABIM").append(i).toString()),
					   sql.getBigDecimal(new StringBuilder().append("DUAPOR").append(i).toString()),
					   sql.getBigDecimal(new StringBuilder().append("DUAIMP").append(i).toString()), null);
			else {
				accumulate(issued, invoiceType, registerType, operationType, specialUsedGoods, reverseCharge, cashRegime,
					   exchangeRate, sql.getBigDecimal(new StringBuilder().append("IVABIM").append(i).toString()),
					   sql.getBigDecimal(new StringBuilder().append("IVAPOR").append(i).toString()),
					   sql.getBigDecimal(new StringBuilder().append("IVAIMP").append(i).toString()), null);
				if (issued && operationType.equals("N"))
					accumulate
					    (issued, invoiceType, registerType, operationType, specialUsedGoods, reverseCharge, cashRegime, exchangeRate,
					     sql.getBigDecimal(new StringBuilder().append("RECBIM").append(i).toString()),
					     sql.getBigDecimal(new StringBuilder().append("RECPOR").append(i).toString()),
					     sql.getBigDecimal(new StringBuilder().append("RECIMP").append(i).toString()), surcharge);
			}
		}
	}

	private void accumulate(boolean issued, String invoiceType, String registerType,
				String operationType, boolean specialUsedGoods, boolean reverseCharge,
				boolean cashRegime, BigDecimal exchangeRate,
				BigDecimal base, BigDecimal rate,
				BigDecimal amount, TreeMap target) {
		// Invoice type X flips both signs, so these lines subtract from every group they reach.
		if ("X".equals(invoiceType)) {
			base = base.negate();
			amount = amount.negate();
		}
		// Conversion rounds half up to two decimals and recomputes the amount from the converted
		// base. Example: base 100.00, rate 1.5, percent 21 gives base 150.00 and amount 150.00 ×
		// 21 / 100 = 31.50, replacing the stored amount.
		if (exchangeRate.compareTo(CTES.UNO) != 0) {
			base = (base.multiply(exchangeRate).setScale(2, 4));
			amount = (base.multiply(rate).divide
					 (CTES.CIEN, 2, 4));
		}
		// Lines with zero base and zero amount add nothing, so empty slots create no group rows.
		if (base.signum() != 0 || amount.signum() != 0) {
			if (issued) {
				if (target != null) {
					assert operationType.equals("N");
					addToGroup(target, base, rate,
						 amount);
				} else if (operationType.equals("N")) {
					// Zero-rate issued lines go to used-goods volume first, else to not-subject
					// when reverse charge is set, else to exempt-without-deduction, always with
					// zero rate and amount.
					if (rate.signum() == 0)
						addToGroup(specialUsedGoods ? usedGoodsVolume
							 : reverseCharge ? notSubject
								   : exemptNoDeduction,
							 base, CTES.CERO, CTES.CERO);
					else {
						// Used-goods lines are counted both here and in usedGoodsVolume; reset()
						// subtracts usedGoodsRegime from the general-regime volume row.
						if (specialUsedGoods) {
							addToGroup(usedGoodsRegime, base,
								 rate, amount);
							addToGroup(usedGoodsVolume, base,
								 rate, amount);
						} else
							addToGroup(ordinaryRegime, base,
								 rate, amount);
						// Register V also feeds the general-regime volume, whether the line went
						// to used-goods or ordinary regime.
						if (registerType.equals("V"))
							addToGroup(generalRegimeVolume, base,
								 rate, amount);
					}
				} else if (operationType.equals("X")) {
					// Exports and, below, intra-EU deliveries are counted only for register V.
					if (registerType.equals("V"))
						addToGroup(exports, base, rate,
							 amount);
				} else {
					if (!operationType.equals("I"))
						throw new AssertionError();
					if (registerType.equals("V"))
						addToGroup(intraEuDeliveries, base,
							 rate, amount);
				}
				// Register "B" adds to investment deliveries for every issued operation type,
				// surcharge lines excepted.
				if (target == null && registerType.equals("B"))
					addToGroup(investmentGoodsDeliveries, base,
						 rate, amount);
			} else if (operationType.equals("N")) {
				// Cash-regime received lines skip the domestic deductible maps but still reach
				// reverseChargeOther when flagged; otherwise the register must be C or B.
				if (!cashRegime) {
					if (registerType.equals("C"))
						addToGroup(domesticCurrentDeductible, base,
							 rate, amount);
					else {
						if (!registerType.equals("B"))
							throw new AssertionError();
						addToGroup(domesticInvestmentDeductible, base,
							 rate, amount);
					}
				}
				if (reverseCharge)
					addToGroup(reverseChargeOther, base,
						 rate, amount);
			} else if (operationType.equals("X")) {
				// Received type X lines with reverse charge go only to exemptImports; the rest
				// split by register C or B.
				if (reverseCharge)
					addToGroup(exemptImports, base, rate,
						 amount);
				else if (registerType.equals("C"))
					addToGroup(importCurrentDeductible, base,
						 rate, amount);
				else {
					if (!registerType.equals("B"))
						throw new AssertionError();
					addToGroup(importInvestmentDeductible, base,
						 rate, amount);
				}
			} else {
				if (!operationType.equals("I"))
					throw new AssertionError();
				if (reverseCharge)
					addToGroup(intraEuServices, base, rate,
						 amount);
				else {
					addToGroup(intraEuGoods, base, rate,
						 amount);
					if (registerType.equals("C"))
						addToGroup(intraEuCurrentDeductible, base,
							 rate, amount);
					else {
						if (!registerType.equals("B"))
							throw new AssertionError();
						addToGroup(intraEuInvestmentDeductible, base,
							 rate, amount);
					}
				}
			}
		}
	}

	/**
	 * Returns the domestic deductible map itself for register C or B; any other type throws.
	 */
	@Override
	protected Map groupsByType(String type) {
		if (type.equals("C"))
			return domesticCurrentDeductible;
		if (type.equals("B"))
			return domesticInvestmentDeductible;
		throw new AssertionError();
	}

	@Override
	protected void reset() {
		// createTitleRow appends the heading at once but returns an unappended total row, so each
		// total is written only where addRow is called after its detail rows.
		SQLRow accruedTotal = createTitleRow("IVA  DEVENGADO");
		SQLRow accruedBases = createTotalRow("Total bases y cuotas IVA");
		addGroupRows(accruedBases, ordinaryRegime, "Régimen ordinario");
		addGroupRows(accruedBases, usedGoodsRegime, "Régimen especial de bienes usados");
		addGroupRows(accruedBases, intraEuGoods, "Adquisiciones intracomunitarias de bienes");
		addGroupRows(accruedBases, intraEuServices, "Adquisiciones intracomunitarias de servicios");
		addGroupRows(accruedBases, reverseChargeOther, "Otros supuestos de inversión del sujeto pasivo"); 
		addRow(accruedBases);
		addRowAmounts(accruedTotal, accruedBases, true);
		// Surcharge groups add into the accrued total but not into the base-and-quota subtotal
		// above.
		addGroupRows(accruedTotal, surcharge, "Recargo de equivalencia");
		addRow(accruedTotal);
		SQLRow deductibleTotal = createTitleRow("IVA  DEDUCIBLE");
		SQLRow domesticTotal = createGroupRow("Operaciones interiores");
		addGroupRows(domesticTotal, domesticCurrentDeductible, "Bienes y servicios corrientes");
		addGroupRows(domesticTotal, domesticInvestmentDeductible, "Bienes de inversión"); 
		addRow(domesticTotal);
		SQLRow importsTotal = createGroupRow("Importaciones");
		addGroupRows(importsTotal, importCurrentDeductible, "Bienes corrientes");
		addGroupRows(importsTotal, importInvestmentDeductible, "Bienes de inversión"); 
		addRow(importsTotal);
		SQLRow intraEuTotal = createGroupRow ("Adquisiciones intracomunitarias");
		addGroupRows(intraEuTotal, intraEuCurrentDeductible, "Bienes corrientes");
		addGroupRows(intraEuTotal, intraEuInvestmentDeductible, "Bienes de inversión");
		addGroupRows(intraEuTotal, intraEuServices, "Servicios");  
		addRow(intraEuTotal);
		addRowAmounts(deductibleTotal, domesticTotal, true);
		addRowAmounts(deductibleTotal, importsTotal, true);
		addRowAmounts(deductibleTotal, intraEuTotal, true);
		addRow(deductibleTotal);
		SQLRow resultTotal = createTitleRow("RESULTADO  RÉGIMEN  GENERAL");
		// Result equals accrued minus deductible; for example, IMPORTE 210 accrued and 84
		// deductible gives 126. BASE is then nulled so no base difference is shown.
		addRowAmounts(resultTotal, accruedTotal, true);
		addRowAmounts(resultTotal, deductibleTotal, false);
		resultTotal.setNull("BASE");
		addRow(resultTotal);
		SQLRow volumeTotal = createTitleRow("VOLUMEN  DE  OPERACIONES");
		SQLRow generalRegimeRow = createTypeRow("Operaciones en régimen general");
		// Type rows get a zero BASE but no IMPORTE, and addMapAmounts adds IMPORTE only when the
		// target's is not null; BASE here is general-regime volume minus used-goods regime.
		addMapAmounts(generalRegimeRow, generalRegimeVolume, true);
		addMapAmounts(generalRegimeRow, usedGoodsRegime, false);
		addRowAmounts(volumeTotal, generalRegimeRow, true);
		addRow(generalRegimeRow);
		addSection(volumeTotal, intraEuDeliveries, "Entregas intracomunitarias exentas");
		addSection(volumeTotal, exports, "Exportaciones");
		addSection(volumeTotal, exemptNoDeduction, "Operaciones exentas sin derecho a deducción");
		addSection(volumeTotal, notSubject, "Operaciones no sujetas o con inversiones del sujeto pasivo"); 
		addSection(volumeTotal, usedGoodsVolume, "Operaciones en régimen especial de bienes usados");
		addSection(volumeTotal, investmentGoodsDeliveries, "Entregas de bienes de inversión");
		addRow(volumeTotal);
		// The returned total row is discarded and the sections below pass no total, so this part
		// has a heading but no total line.
		createTitleRow("OPERACIONES  ESPECÍFICAS");
		addSection(null, intraEuServices, "Adquisiciones intracomunitarias exentas");
		addSection(null, exemptImports, "Importaciones exentas");
		addSection(null, reverseChargeOther, "Servicios por inversión del sujeto pasivo");
	}

	/**
	 * Adds source BASE and IMPORTE into target, negated when positive is false; IMPORTE is skipped
	 * when the source value is null or the target's is null.
	 */
	private void addRowAmounts(SQLRow target, SQLRow source, boolean positive) {
		BigDecimal base = source.getBigDecimal("BASE");
		BigDecimal amount = source.getBigDecimal("IMPORTE");
		if (!positive) {
			base = base.negate();
			if (amount != null)
				amount = amount.negate();
		}
		target.add("BASE", base);
		if (!target.isNull("IMPORTE")
		    && amount != null)
			target.add("IMPORTE", amount);
	}

	/**
	 * Sums every group row of the map in key order, using the same sign and null-IMPORTE rules as
	 * addRowAmounts.
	 */
	private void addMapAmounts(SQLRow target, TreeMap groups, boolean positive) {
		Iterator iterator = groups.values().iterator();
		while (iterator.hasNext()) {
			SQLRow groupRow = (SQLRow) iterator.next();
			BigDecimal base = groupRow.getBigDecimal("BASE");
			BigDecimal amount = groupRow.getBigDecimal("IMPORTE");
			if (!positive) {
				base = base.negate();
				amount = amount.negate();
			}
			target.add("BASE", base);
			if (!target.isNull("IMPORTE"))
				target.add("IMPORTE", amount);
		}
	}

	private SQLRow createTitleRow(String title) {
		SQLRow titleRow = new SQLRow(rowType);
		titleRow.set("TITULO", title);
		addRow(titleRow);
		return createTotalRow(new StringBuilder().append("Total  ").append(title)
				   .toString());
	}

	private SQLRow createGroupRow(String group) {
		SQLRow groupRow = new SQLRow(rowType);
		groupRow.set("GRUPO", group);
		addRow(groupRow);
		return createTotalRow(new StringBuilder().append("Total ").append(group)
				   .toString());
	}

	/**
	 * Adds the map's sums into total when one is given, then appends a type row carrying the same
	 * sums.
	 */
	private SQLRow addSection(SQLRow total, TreeMap groups, String label) {
		if (total != null)
			addMapAmounts(total, groups, true);
		SQLRow sectionRow = createTypeRow(label);
		addMapAmounts(sectionRow, groups, true);
		// Overwrites the label that createTypeRow set with a trailing colon, so section rows show
		// the bare label.
		sectionRow.set("TIPO", label);
		addRow(sectionRow);
		return sectionRow;
	}

	private SQLRow createTypeRow(String label) { 
		SQLRow typeRow = new SQLRow(rowType);
		typeRow.set("TIPO", new StringBuilder().append(label).append(":")
			.toString());
		typeRow.set("BASE", CTES.CERO);
		return typeRow;
	}

	/**
	 * Total rows start BASE and IMPORTE at zero so both columns accumulate.
	 */
	private SQLRow createTotalRow(String label) {
		SQLRow totalRow = new SQLRow(rowType);
		totalRow.set("TOTAL", new StringBuilder().append(label).append(":")
			.toString());
		totalRow.set("BASE", CTES.CERO);
		totalRow.set("IMPORTE", CTES.CERO);
		return totalRow;
	}

	@Override
	public void close() {
		Map[] maps = { ordinaryRegime, generalRegimeVolume, usedGoodsRegime,
			       intraEuDeliveries, exports, investmentGoodsDeliveries,
			       surcharge, exemptNoDeduction, notSubject, usedGoodsVolume,
			       domesticCurrentDeductible,
			       domesticInvestmentDeductible, reverseChargeOther,
			       intraEuGoods, intraEuCurrentDeductible,
			       intraEuInvestmentDeductible, intraEuServices,
			       importCurrentDeductible, importInvestmentDeductible,
			       exemptImports };
		for (int i = 0; i < maps.length; i++) {
			maps[i].clear();
		}
		// Maps are cleared before the inherited close runs.
		super.close();
	}

	static {
		rowType = new SQLRowType();
		rowType.add("TITULO", Types.CHAR);
		rowType.add("GRUPO", Types.CHAR);
		rowType.add("TIPO", Types.CHAR);
		rowType.add("TOTAL", Types.CHAR);
		rowType.add("BASE", Types.DECIMAL);
		rowType.add("PORCENT", Types.DECIMAL);
		rowType.add("IMPORTE", Types.DECIMAL);
	}
}
