package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento en SQL para efectuar el impago o recobro 
 * de un efecto remesado.
 * <p>
 * La función recibe por parámetros los siguientes datos: 
 * <ul>
 * <li> El CODIGO del cobro que se ha seleccionado.</li>
 * <li> Los gastos de comisiones.</li>
 * <li> Los gastos de correo.</li>
 * <li> La retrocesión de intereses (nula en un impago).</li>
 * <li> Si los gastos se cargan al cliente.</li>
 * <li> La fecha del asiento.</li>
 * </ul>
 * <p>
 * Estas operaciones se definen de la siguiente manera:
 * </p>
 * <ul>
 * <li> Si la remesa es contable se genera el asiento</li>
 * <li> Se pone el efecto a 'impagado', se resta el importe
 * del banco y se actualizan los totales de la remesa</li>
 * <li> Se genera un nuevo cobro pendiente por el importe del
 * efecto y, si los gastos se cargan al cliente, otro por
 * los gastos, ambos asociados al cobro impagado.</li>
 * </ul>
 */
public class REMESAS_EF_IMPREC extends SQLProcedure {

	private PreparedStatement parametersStatement;
	private PreparedStatement collectionStatement;
	private PreparedStatement updateCollectionStatement;
	private PreparedStatement updateBankStatement;
	private PreparedStatement insertCollectionStatement;
	private PreparedStatement updateRemesaLinkStatement;
	private PreparedStatement updateRemesaStatement;
	/**
	 * Current row of the collection query; every later step reads it, and it stays open until
	 * close() closes its statement.
	 */
	private ResultSet collectionResult;
	private PAGOSPDT_ACTUALIZAR paymentUpdater;
	private FRM_ASIENTOS entryForm;
	private FRM_APUNTES lineForm;
	private CUENTASMOV_DISPONER accountResolver;
	private String returnAccount;
	private String commissionAccount;
	private String postageAccount;
	private Integer efConcept;
	private Integer expenseConcept;
	private Integer commissionConcept;
	private Integer postageConcept;
	private Integer interestReturnConcept;
	private Integer collectionId;
	private Integer entryId;
	private Integer lineCounter;
	private BigDecimal commissionAmount, postageAmount, interestAmount, totalAmount;
	private boolean chargeWithPayment;
	private XDate entryDate;
	private SimpleDateFormat dateFormat;
	
	public REMESAS_EF_IMPREC() {
		// Used for the default DOCUM text of entry lines: the 8-character date, a space and
		// DOCUMENTO, cut to 20 characters, which leaves 11 characters for the document.
		this.dateFormat = new SimpleDateFormat("dd-MM-yy");
	}

	@Override
	public void run(XArray array) throws SQLException {
		// SE RECOGEN LOS PARÁMETROS DE LA FUNCIÓN
		Iterator<Object> iterator = array.iterator();
		// Parameters arrive in this fixed order and are cast without checks.
		collectionId = (Integer) iterator.next();
		commissionAmount = (BigDecimal) iterator.next();
		postageAmount = (BigDecimal) iterator.next();
		// Null marks an impago and selects the IMP concepts; any value marks a recobro and selects
		// the REC ones.
		interestAmount = (BigDecimal) iterator.next(); // null en un impago
		chargeWithPayment = ((Boolean) iterator.next()).booleanValue();
		entryDate = (XDate) iterator.next();
		// Extra parameters are only detected when assertions are enabled.
		assert(!iterator.hasNext());
		
		// Zero is allowed for every amount; commissions and postage must not be negative and the
		// interest return must not be positive.
		if (commissionAmount.signum() < 0) {
			throw new SQLException("Los gastos de comisiones no pueden ser negativas.");
		}
		if (postageAmount.signum() < 0) {
			throw new SQLException("Los gastos de correo no pueden ser negativos.");
		}
		if (interestAmount != null && interestAmount.signum() > 0) {
			throw new SQLException("La retrocesión de intereses no puede ser positiva.");
		}

		// Statements from a previous run are released before new ones are prepared.
		close();
		
		// SE RECUPERAN LOS PARÁMETROS NECESARIOS
		loadParameters();
		
		// SE RECUPERAN LOS DATOS NECESARIOS DEL COBRO Y SU REMESA
		loadCollection();
		
		// SE GENERAN LOS ASIENTOS CONTABLES
		createAccountingEntries();

		// SE OPERA SOBRE EL COBRO
		markUnpaid();

		// SE INSERTA EL NUEVO COBRO
		insertReturnedCollection();
		close();
	}
	/**
	 * Reads the accounts and concepts from the single PARCYP row with CODIGO 1; for a recobro the
	 * concept columns are RCONEFREC, RCONGASREC, RCONCOMREC and RCONCORREC.
	 */
	private void loadParameters() throws SQLException {
		// Los conceptos dependen de si es un impago (IMP) o un recobro (REC)
		String suffix = (interestAmount == null ? "IMP" : "REC");
		StringBuilder builder = new StringBuilder();
		builder.append(",RCONEF" + suffix); // 0
		builder.append(",RCONGAS" + suffix); // 1
		builder.append(",RCONCOM" + suffix); // 2
		builder.append(",RCONCOR" + suffix); // 3
		parametersStatement = prepareStatement(
			"SELECT RCUENTARET,RCUENTACOM,RCUENTACOR,RCONRETINT" + builder.toString() + " FROM PARCYP WHERE CODIGO=1");

		ResultSet set = parametersStatement.executeQuery();
		set.next();
		returnAccount = set.getString("RCUENTARET");
		commissionAccount = set.getString("RCUENTACOM");
		postageAccount = set.getString("RCUENTACOR");
		interestReturnConcept = (Integer) set.getObject("RCONRETINT");
		
		efConcept = (Integer) set.getObject("RCONEF" + suffix);
		expenseConcept = (Integer) set.getObject("RCONGAS" + suffix);
		commissionConcept = (Integer) set.getObject("RCONCOM" + suffix);
		postageConcept = (Integer) set.getObject("RCONCOR" + suffix);
	}
	private void loadCollection() throws SQLException {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT EXCLUSIVE CLIENTE,FECHAVEN,"); // 0,1
		builder.append("CAMBIO,IMPORTE,FORMAPAGO,GESTIPO,GESCODIGO,"); // 2,3,4,5,6
		builder.append("DOCUMENTO,FECHADOC,C.REMESA,R.BANCO,R.TIPO,"); // 7,8,9,10,11
		builder.append("R.RCUEFIMP,R.RCUEFDES,R.RCUDEFDES,"); // 12,13,14
		builder.append("R.CONTABLE,CB.CUENTA,CB.NOMBREF,CL.CUENTA "); // 15,16,17,18
		builder.append("FROM COBROS,COBROSREM C,REMESAS R,");
		builder.append("BANCOS B,CONTACTOS CB,CLIENTES L,CONTACTOS CL ");
		builder.append("WHERE CODIGO=C.COBRO ");
		builder.append("AND C.REMESA=R.CODIGO ");
		builder.append("AND R.BANCO=B.CODIGO AND B.TIPO=CB.TIPO AND B.CODIGO=CB.CODIGO ");
		builder.append("AND CLIENTE=L.CODIGO AND L.TIPO=CL.TIPO AND L.CODIGO=CL.CODIGO ");
		builder.append("ORDER BY CODIGO INDEX CODIGO=?");
		collectionStatement = prepareStatement(builder.toString());
		collectionStatement.setObject(1,collectionId);
		collectionResult = collectionStatement.executeQuery();

		if (!collectionResult.next()) {
			throw new SQLException("No se ha podido cambiar "
					+ "la situación del efecto a 'impagado'.");
		}
		// For example, 1.5 × 33.33 = 49.995 → 50.00. This value feeds the entry, the bank and the
		// remesa totals, while the new collection keeps the original CAMBIO and IMPORTE.
		totalAmount = collectionResult.getBigDecimal("CAMBIO").
			multiply(collectionResult.getBigDecimal("IMPORTE"));
		totalAmount = totalAmount.setScale(2,RoundingMode.HALF_UP);
	}

	/**
	 * Genera el asiento contable si la remesa es contable.
	 * <p>
	 * Si la remesa es de tipo 'D' y tiene definidas sus cuentas, se
	 * generan los apuntes entre esas cuentas del banco y del cliente.
	 * Después se generan los apuntes del efecto impagado contra la
	 * cuenta del banco.
	 * <p>
	 * Los gastos (comisiones y correo) se cargan a la cuenta del cliente
	 * si así se indica; si no, a las cuentas de comisiones y de correo.
	 * Si hay retrocesión de intereses, se apunta en su cuenta y se suma
	 * al abono del banco.
	 */
	private void createAccountingEntries() throws SQLException {
		// Reset so that, for a non-contable remesa, markUnpaid stores a null ASIENTO, which
		// REMESAS_EF_ALCOBRO then skips.
		entryId = null;
		if (!collectionResult.getBoolean("R.CONTABLE")) {
			return;
		}

		if (entryForm == null) {
			entryForm = new FRM_ASIENTOS();
			entryForm.init(this);
		}
		entryForm.configure();
		SQLRow row = entryForm.getRow();
		row.set("FECHA",entryDate);
		row.set("DIARIO",Integer.valueOf(1));
		entryForm.insert();
		// CODIGO is read back from the row after insert and links every line and the COBROSREM
		// row.
		entryId = (Integer) row.get("CODIGO");
		// Numbering restarts at 1 for each entry; skipped zero-amount lines take no number.
		lineCounter = 1;

		String debitAccount, creditAccount;
		// The extra pair is only made for type 'D' remesas that define both RCUEFDES and
		// RCUDEFDES.
		if (collectionResult.getObject("R.TIPO").equals("D") &&
			collectionResult.getObject("R.RCUEFDES") != null &&
			collectionResult.getObject("R.RCUDEFDES") != null) {
			debitAccount = resolveAccount(collectionResult.getString("CB.CUENTA"),
				collectionResult.getString("R.RCUDEFDES"));
			creditAccount = resolveAccount(collectionResult.getString("CL.CUENTA"),
				collectionResult.getString("R.RCUEFDES"));
			// Each pair debits one account and credits the other for the same amount, so the entry
			// stays balanced.
			addEntryLine(debitAccount,creditAccount,efConcept,null,true,totalAmount);
			addEntryLine(creditAccount,debitAccount,efConcept,null,false,totalAmount);
		}

		debitAccount = resolveAccount(collectionResult.getString("CL.CUENTA"),
			collectionResult.getString("R.RCUEFIMP"));
		creditAccount = collectionResult.getString("CB.CUENTA");
		addEntryLine(debitAccount,creditAccount,efConcept,null,true,totalAmount);
		addEntryLine(creditAccount,debitAccount,efConcept,null,false,totalAmount);

		// With commission 3.00, postage 1.50 and interest −0.80, expenses total 4.50 and the bank
		// is credited 4.50 − 0.80 = 3.70. This is balanced by debits of 4.50 (client, or
		// commission plus postage accounts) and −0.80 on the return account.
		BigDecimal total = commissionAmount.add(postageAmount);
		if (chargeWithPayment) {
			addEntryLine(debitAccount, creditAccount, expenseConcept, null, true, total);
			if (interestAmount == null) {
				addEntryLine(creditAccount, debitAccount, expenseConcept, null, false, total);
			}
			else {
				addEntryLine(returnAccount,creditAccount,interestReturnConcept,null,true,interestAmount);
				// No counter account, because this single credit offsets several debit lines.
				addEntryLine(creditAccount, null, expenseConcept, null, false, total.add(interestAmount));
			}
		}
		else {
			// Commission and postage lines carry the bank's NOMBREF as document instead of the
			// default text.
			String documentName = collectionResult.getString("CB.NOMBREF");
			addEntryLine(commissionAccount,creditAccount,commissionConcept,documentName,true,commissionAmount);
			addEntryLine(postageAccount,creditAccount,postageConcept,documentName,true,postageAmount);
			if (interestAmount == null) {
				addEntryLine(creditAccount, null, expenseConcept, null, false, total);
			}
			else {
				addEntryLine(returnAccount,creditAccount,interestReturnConcept,null,true,interestAmount);
				addEntryLine(creditAccount,null,expenseConcept,null,false,total.add(interestAmount));
			}
		}
	}
	private void addEntryLine(String account, String counterAccount,
		Integer concept,
		String document,
		boolean debit,
		BigDecimal amount) throws SQLException {
		// A zero amount writes no line, so a zero commission, postage or interest drops out
		// without unbalancing the entry.
		if (amount.signum() == 0) {
			return;
		}

		if (lineForm == null) {
			lineForm = new FRM_APUNTES();
			lineForm.init(this);
		}
		if (document == null) {
			document = dateFormat.format(collectionResult.getDate("FECHAVEN")) +
					" " + collectionResult.getString("DOCUMENTO");
		}
		// DOCUM holds at most 20 characters.
		if (document.length() > 20) {
			document = document.substring(0,20);
		}

		lineForm.configure();
		SQLRow row = lineForm.getRow();
		row.set("ASIENTO",entryId);
		row.set("LINEA",lineCounter++);
		row.set("FECHA",entryDate);
		row.set("CUENTA",account);
		row.set("CONCEP",concept);
		row.set("DOCUM",document);
		row.set("CONTRAP",counterAccount);
		row.set("ESDEBE",Boolean.valueOf(debit));
		row.set("VALOR",amount);
		lineForm.insert();
	}
	private String resolveAccount(String accountRoot, String specific) throws SQLException {
		if (accountResolver == null) {
			accountResolver = new CUENTASMOV_DISPONER();
			accountResolver.init(this);
		}
		return (accountResolver.run(accountRoot, specific));
	}
	/**
	 * Marca el cobro con impago.
	 * Actualiza a 'Impagado' el cobro remesado.<br>
	 * Actualiza el saldo del banco (resta el importe del efecto).<br>
	 * Enlace del cobro con el asiento.<br>
	 * Actualiza el importe de la remesa e incrementa el importe impagado.
	 */
	private void markUnpaid() throws SQLException {
		updateCollectionStatement = prepareStatement(
			"UPDATE COBROS SET SITUACION='3',FECHAPAG=NULL WHERE CODIGO=?");
		updateCollectionStatement.setObject(1,collectionId);
		// Each update here must touch a row, otherwise the whole operation fails.
		if (updateCollectionStatement.executeUpdate() == 0) {
			throw new SQLException("No se ha podido cambiar la situación del "
					+ "efecto a 'impagado'.");
		}

		updateBankStatement = prepareStatement(
			"UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?");
		updateBankStatement.setObject(1,totalAmount);
		updateBankStatement.setObject(2,collectionResult.getObject("R.BANCO"));
		if (updateBankStatement.executeUpdate() == 0) {
			throw new SQLException("No se ha podido cambiar la situación del "
					+ "efecto a 'impagado'.");
		}

		// Needs entryId from createAccountingEntries, which must therefore run first; any existing
		// ASIENTO link is overwritten.
		updateRemesaLinkStatement = prepareStatement(
			"UPDATE COBROSREM SET ASIENTO=? WHERE COBRO=?");
		updateRemesaLinkStatement.setObject(1,entryId);
		updateRemesaLinkStatement.setObject(2,collectionId);
		if (updateRemesaLinkStatement.executeUpdate() == 0) {
			throw new SQLException("No se ha podido cambiar la situación del "
					+ "efecto a 'impagado'.");
		}

		// Mirrors REMESAS_EF_ALCOBRO for situation '3', which moves the same converted amount back
		// from TOTIMP to TOTALC.
		updateRemesaStatement = prepareStatement(
			"UPDATE REMESAS SET TOTALC=TOTALC-?,TOTIMP=TOTIMP+? WHERE CODIGO=?");
		updateRemesaStatement.setObject(1,totalAmount);
		updateRemesaStatement.setObject(2,totalAmount);
		updateRemesaStatement.setObject(3,collectionResult.getObject("C.REMESA"));
		if (updateRemesaStatement.executeUpdate() == 0) {
			throw new SQLException("No se ha podido cambiar la situación del "
					+ "efecto a 'impagado'.");
		}
	}

	/**
	 * Inserta un nuevo cobro pendiente por el importe del efecto impagado,
	 * asociado al cobro original. Si los gastos se cargan al cliente y no
	 * son cero, inserta otro cobro pendiente por los gastos y actualiza los
	 * pagos pendientes del cliente.
	 */
	private void insertReturnedCollection() throws SQLException {
		Integer clientId = (Integer) collectionResult.getObject("CLIENTE");
		BigDecimal chars = collectionResult.getBigDecimal("CAMBIO");
		BigDecimal amount = collectionResult.getBigDecimal("IMPORTE");

		insertCollectionStatement = this.prepareInsert("COBROS",
			"CLIENTE",
			"FECHAVEN",
			"FECHAINI",
			"CAMBIO",
			"IMPORTE", // 0 1 2 3 4
			"SITUACION",
			"FORMAPAGO",
			"GESTIPO",
			"GESCODIGO",
			"DOCUMENTO",
			"FECHADOC", // 5 6 7 8 9 10
			"IMPAGADO",
			"IMPAGASTO",
			"RECIBIDO",
			"INDEX",
			"CODIGO" // 11 12 13,14,15
		);

		// Nuevo cobro pendiente por el importe del efecto impagado
		int column = 1;
		insertCollectionStatement.setObject(column++,clientId);
		insertCollectionStatement.setObject(column++,collectionResult.getObject("FECHAVEN"));
		insertCollectionStatement.setObject(column++,collectionResult.getObject("FECHAVEN"));
		// Index of CAMBIO, the first parameter the expenses collection overrides.
		int chargeColumn = column /* 4 */;
		insertCollectionStatement.setObject(column++,chars);
		insertCollectionStatement.setObject(column++,amount);
		// '0' is the pending situation REMESAS_EF_ALCOBRO requires before it deletes this
		// collection.
		insertCollectionStatement.setObject(column++,"0");
		insertCollectionStatement.setObject(column++,collectionResult.getObject("FORMAPAGO"));
		insertCollectionStatement.setObject(column++,collectionResult.getObject("GESTIPO"));
		insertCollectionStatement.setObject(column++,collectionResult.getObject("GESCODIGO"));
		insertCollectionStatement.setObject(column++,collectionResult.getObject("DOCUMENTO"));
		insertCollectionStatement.setObject(column++,collectionResult.getObject("FECHADOC"));
		// IMPAGADO links the new collection to the unpaid one, which is how REMESAS_EF_ALCOBRO
		// finds it.
		insertCollectionStatement.setObject(column++,collectionId);
		// Index of IMPAGASTO: false here, true for the expenses collection.
		int failedColumn = column; // 13
		insertCollectionStatement.setObject(column++,Boolean.valueOf(false));
		insertCollectionStatement.setObject(column++,Boolean.valueOf(false));
		insertCollectionStatement.executeUpdate();

		// Cobro pendiente por los gastos, si se cargan al cliente
		BigDecimal total = commissionAmount.add(postageAmount);
		if (chargeWithPayment && total.signum() != 0) {
			// The statement is reused: only CAMBIO, IMPORTE and IMPAGASTO change, and every other
			// parameter keeps the value bound for the first insert.
			column = chargeColumn;
			insertCollectionStatement.setObject(column++,CTES.UNO);
			insertCollectionStatement.setObject(column++,total);
			insertCollectionStatement.setObject(failedColumn,Boolean.valueOf(true));
			insertCollectionStatement.executeUpdate();

			// Se suman los gastos a los pagos pendientes del cliente
			updateClientPayment(clientId,total);
		}
	}

	/**
	 * Actualiza los pagos pendientes del cliente con el importe indicado.
	 * @param clientId < Código del cliente al que se le hace el cobro >
	 * @param amount < Importe a aplicar >
	 */
	private void updateClientPayment(Integer clientId, BigDecimal amount) throws SQLException {
		if (paymentUpdater == null) {
			paymentUpdater = new PAGOSPDT_ACTUALIZAR();
			paymentUpdater.init(this);
		}
		paymentUpdater.run("C",clientId,amount);
	}
	
	@Override
	public void close() throws SQLException {
		close(parametersStatement);
		parametersStatement = null;
		close(collectionStatement);
		collectionStatement = null;
		close(updateCollectionStatement);
		updateCollectionStatement = null;
		close(updateBankStatement);
		updateBankStatement = null;
		close(insertCollectionStatement);
		insertCollectionStatement = null;
		close(updateRemesaLinkStatement);
		updateRemesaLinkStatement = null;
		close(updateRemesaStatement);
		updateRemesaStatement = null;
		// Helpers are closed but their references kept, so later runs reuse them without calling
		// init again; collectionResult is closed along with its statement.
		close(entryForm);
		close(lineForm);
		close(accountResolver);
		close(paymentUpdater);
	}
}
