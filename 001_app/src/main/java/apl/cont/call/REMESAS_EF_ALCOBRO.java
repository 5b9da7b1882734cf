package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Procedimiento en SQL para devolver a la situación 'Al cobro' un efecto
 * remesado que está en situación de 'cobrado' o 'impagado'. El
 * procedimiento recibe por parámetro el CODIGO del cobro. <br>
 * 
 * Si el efecto está en situación de 'cobrado' se actualizan los pagos
 * pendientes del cliente usando el procedimiento 'PAGOSPDT_ACTUALIZAR'.<br>
 * 
 * Si el efecto está en situación de 'impagado' se borran los cobros
 * generados tras el impago, salvo que alguno de ellos ya no esté en
 * situación de 'Pendiente', en cuyo caso se lanza un error.<br>
 * 
 * En ambos casos se pone el efecto a 'Al cobro' sin fecha de pago, se
 * actualizan los totales de la remesa, se suma el importe al banco y se
 * borra el asiento asociado.
 */
public class REMESAS_EF_ALCOBRO extends SQLProcedure {
	private PreparedStatement selectStatement;
	private PreparedStatement updateCollectionStatement;
	private PreparedStatement unpaidCollectionsStatement;
	private PreparedStatement deleteCollectionStatement;
	private PreparedStatement updateRemesaTotalsStatement;
	private PreparedStatement updateBankBalanceStatement;
	private PreparedStatement clearEntryStatement;
	private PAGOSPDT_ACTUALIZAR paymentUpdater;
	private FRM_ASIENTOS entryForm;

	public REMESAS_EF_ALCOBRO() {
	}
	
	@Override
	public void run(XArray array) throws SQLException {
		// Exactly one parameter, the CODIGO of the collection, is accepted; any further parameter
		// aborts with an SQLException.
		Iterator<Object> iterator = array.iterator();
		Integer collectionId = (Integer) iterator.next();
		if (iterator.hasNext()) {
			throw new SQLException();
		}

		// Statements are kept in fields across runs, so any left from a previous run are released
		// before new ones are prepared.
		close();
		// SELECCIÓN DE DATOS NECESARIOS PARA LA ACTUALIZACIÓN DEL
		// EFECTO
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT EXCLUSIVE CLIENTE,CAMBIO,IMPORTE,"); // 0 1 2
		builder.append("SITUACION,C.REMESA,C.ASIENTO,R.BANCO "); // 3 4 5 6
		builder.append("FROM COBROS,COBROSREM C,REMESAS R ");
		builder.append("WHERE CODIGO=C.COBRO AND C.REMESA=R.CODIGO ");
		// Only 'cobrado' ('2') and 'impagado' ('3') effects match; in any other situation no row
		// is returned and the procedure fails below.
		builder.append("AND (SITUACION='2' OR SITUACION='3') ");
		builder.append("ORDER BY CODIGO INDEX CODIGO=?");
		selectStatement = prepareStatement(builder.toString());
		selectStatement.setObject(1, collectionId);
		ResultSet set = selectStatement.executeQuery();
		if (!set.next()) {
			throw new SQLException("No se ha podido cambiar la situación"
					+ " del efecto a 'Al Cobro'.");
		}

		// SE ALMACENAN LOS DATOS NECESARIOS PARA LA ACTUALIZACION DEL
		// EFECTO
		Integer clientId = (Integer) set.getObject("CLIENTE");
		BigDecimal amount = set.getBigDecimal("IMPORTE");
		// Remesa totals and the bank balance use the amount converted with CAMBIO and rounded half
		// up to two decimals, e.g. 33.33 × 1.5 = 49.995 → 50.00; the client's pending payments use
		// the unconverted IMPORTE.
		BigDecimal converted = amount.multiply(set.getBigDecimal("CAMBIO")).setScale(
			2, RoundingMode.HALF_UP);
		Object situation = set.getObject("SITUACION");
		// Runs before the totals are touched, so an 'impagado' effect whose later collections are
		// no longer pending fails before the remesa or bank is updated.
		restoreCollection(collectionId,clientId,amount,situation);

		// SE ACTUALIZA LA REMESA DEL EFECTO
		updateRemesaTotals(set.getObject("C.REMESA"),situation,converted);

		// SE ACTUALIZARÁ EL BANCO
		updateBankBalance(set.getObject("R.BANCO"),converted);

		// SE BORRA EL ASIENTO
		deleteAccountingEntry(set.getObject("C.ASIENTO"));
		// The effect stops naming the deleted entry, whose number a later entry takes.
		clearEntryStatement = prepareStatement("UPDATE COBROSREM SET ASIENTO=NULL WHERE COBRO=?");
		clearEntryStatement.setObject(1,collectionId);
		clearEntryStatement.executeUpdate();
		close();
	}
	
	/**
	 * Cambia la situación del efecto a 'Al cobro' y borra los cobros
	 * posteriores generados por un efecto impagado. Si alguno de ellos
	 * ya no estuviese pendiente se lanza un error.
	 * @param collectionId < El CODIGO del cobro >
	 * @param clientId < El cliente al que pertenece el efecto >
	 * @param amount < El importe del efecto >
	 * @param situation < La situación del efecto >
	 */
	private void restoreCollection(Integer collectionId,
		Integer clientId,
		BigDecimal amount,
		Object situation) throws SQLException {
		if (situation.equals("3")) {
			deleteCollectionStatement = prepareStatement(
				"DELETE FROM COBROS WHERE CODIGO=?");
			// Finds the collections REMESAS_EF_IMPREC created for this effect, which carry its
			// CODIGO in IMPAGADO.
			unpaidCollectionsStatement = prepareStatement("SELECT EXCLUSIVE "
					+ "CODIGO,SITUACION,CLIENTE,"
					+ "IMPORTE,IMPAGASTO FROM COBROS "
					+ "ORDER BY IMPAGADO INDEX IMPAGADO=?");
			unpaidCollectionsStatement.setObject(1,collectionId);
			ResultSet rs = unpaidCollectionsStatement.executeQuery();
			while (rs.next()) {
				// Only '0' counts as pending; rows deleted in earlier iterations are already gone
				// when this error is thrown.
				if (!(rs.getObject("SITUACION")).equals("0")) {
					throw new SQLException("No se puede cambiar la situación "
							+ "del efecto a 'Al Cobro' porque tras ser impagado "
							+ "generó al menos un cobro cuya situación ya no es "
							+ "'Pendiente'."
						);
				}
				deleteCollectionStatement.setObject(1,rs.getObject("CODIGO"));
				if (deleteCollectionStatement.executeUpdate() == 0) {
					throw new SQLException("No se ha podido cambiar la situación"
							+ " del efecto a 'Al Cobro'.");
				}
				// IMPAGASTO marks the expenses collection, whose amount was added to the client's
				// pending payments, so it is subtracted again here.
				if (rs.getBoolean("IMPAGASTO")) {
					updateClientPayment(rs.getObject("CLIENTE"),rs.getBigDecimal("IMPORTE").negate());
				}
			}
		}
		else if (situation.equals("2")) {
			// For a 'cobrado' effect the unconverted amount is added back to the client's pending
			// payments.
			updateClientPayment(clientId,amount);
		}

		// SE PONE LA SITUACIÓN Y LA FECHA DEL COBRO NORMAL
		updateCollectionStatement = prepareStatement(
			"UPDATE COBROS SET SITUACION='1',FECHAPAG=NULL WHERE CODIGO=?");
		updateCollectionStatement.setObject(1,collectionId);
		if (updateCollectionStatement.executeUpdate() == 0) {
			throw new SQLException("No se ha podido cambiar la situación "
					+ "del efecto a 'Al Cobro'.");
		}
	}

	/**
	 * Actualiza los pagos pendientes del cliente con el importe indicado.
	 * @param clientId < Código del cliente al que se le hace el cobro >
	 * @param amount < Importe a aplicar >
	 */
	private void updateClientPayment(Object clientId, BigDecimal amount) throws SQLException {
		if (paymentUpdater == null) {
			paymentUpdater = new PAGOSPDT_ACTUALIZAR();
			paymentUpdater.init(this);
		}
		paymentUpdater.run("C", (Integer) clientId,amount);
	}

	/**
	 * Actualiza los totales cobrados/impagados/al cobro de la remesa
	 * @param situation < Indica si el efecto está cobrado o impagado >
	 * @param amount < Importe convertido del efecto >
	 * @param remesaId < Código de la remesa a la que pertenece el efecto>
	 */
	private void updateRemesaTotals(Object remesaId, Object situation, BigDecimal amount)
			throws SQLException {
		updateRemesaTotalsStatement = prepareStatement(
			"UPDATE REMESAS SET TOTPAG=TOTPAG-?,TOTIMP=TOTIMP-?,TOTALC=TOTALC+? WHERE CODIGO=?");
		// For 50.00 on a 'cobrado' effect: TOTPAG −50.00, TOTIMP −0, TOTALC +50.00. Zero is bound
		// for the untouched total so one statement serves both cases.
		if (situation.equals("2")) {
			updateRemesaTotalsStatement.setObject(1,amount);
			updateRemesaTotalsStatement.setObject(2,BigDecimal.valueOf(0));
		}
		else if (situation.equals("3")) {
			updateRemesaTotalsStatement.setObject(1,BigDecimal.valueOf(0));
			updateRemesaTotalsStatement.setObject(2,amount);
		}
		else {
			// Not reached through run, whose query only returns situations '2' and '3'.
			throw new SQLException("No se ha podido cambiar la situación "
					+ "del efecto a 'Al Cobro'.");
		}
		updateRemesaTotalsStatement.setObject(3,amount);
		updateRemesaTotalsStatement.setObject(4,remesaId);
		if (updateRemesaTotalsStatement.executeUpdate() == 0) {
			throw new SQLException("No se ha podido cambiar la situación "
					+ "del efecto a 'Al Cobro'.");
		}
	}
	
	private void updateBankBalance(Object bankId, BigDecimal amount)
			throws SQLException {
		updateBankBalanceStatement = prepareStatement(
			"UPDATE BANCOS SET RACTUAL=RACTUAL+? WHERE CODIGO=?");
		updateBankBalanceStatement.setObject(1,amount);
		updateBankBalanceStatement.setObject(2,bankId);
		if (updateBankBalanceStatement.executeUpdate() == 0) {
			throw new SQLException("No se ha podido cambiar la situación "
					+ "del efecto a 'Al Cobro'.");
		}
	}
	
	/**
	 * Borra el asiento asociado al efecto, si lo hay.
	 * @param entryId < Código del asiento >
	 */
	private void deleteAccountingEntry(Object entryId) throws SQLException {
		// A null ASIENTO means no entry was generated, as happens when the remesa is not contable.
		if (entryId != null) {
			if (entryForm == null) {
				entryForm = new FRM_ASIENTOS();
				entryForm.init(this);
			}
			entryForm.configure();
			entryForm.select(entryId);
			entryForm.delete();
		}
	}
	
	@Override
	public void close() throws SQLException {
		close(selectStatement);
		selectStatement = null;
		close(updateCollectionStatement);
		updateCollectionStatement = null;
		close(unpaidCollectionsStatement);
		unpaidCollectionsStatement = null;
		close(deleteCollectionStatement);
		deleteCollectionStatement = null;
		close(updateRemesaTotalsStatement);
		updateRemesaTotalsStatement = null;
		close(updateBankBalanceStatement);
		updateBankBalanceStatement = null;
		close(clearEntryStatement);
		clearEntryStatement = null;
		// The forms are closed but their references kept, so later runs reuse them without calling
		// init again.
		close(entryForm);
		close(paymentUpdater);
	}
}
