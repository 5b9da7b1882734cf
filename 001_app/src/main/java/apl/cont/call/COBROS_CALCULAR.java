/*
 * Creates and removes the pending cobros tied to an invoice record keyed by year, series and
 * number. run dispatches on its first parameter. INSERT splits the total into due dates and
 * amounts, and inserts one COBROS row and one COBROSIVA link per due date. It updates the client's
 * pending total and ends by calling RECIBOS_GENERAR. The split comes from the caller or from the
 * client's payment form, fixed payment days and up to two vacation periods. DELETE removes the
 * record's cobros, refusing any that is not pending, and subtracts their amounts.
 * calcularVencimientos is static and uses no statement, so it can be called without an instance.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XDate;

public class COBROS_CALCULAR extends SQLProcedure {

	private PreparedStatement st_cobros;
	private PreparedStatement st_del_cobros;
	private PreparedStatement st_cobros_iva;
	private PreparedStatement st_ins_cobros_iva;
	private PreparedStatement st_representante;
	private PreparedStatement st_vacaciones;
	private PreparedStatement st_formapago;

	private PAGOSPDT_ACTUALIZAR pago_act;
	private RECIBOS_GENERAR rec_gen;

	/**
	 * The remaining parameters are read positionally by the chosen method; any other operation
	 * name throws an SQLException without a message.
	 */
	public void run(XArray parameters) throws SQLException {
		Iterator it = parameters.iterator();
		String oper = (String)it.next();
		if (oper.equals("INSERT"))
			insertCobros(it);
		else if (oper.equals("DELETE"))
			deleteCobros(it);
		else throw new SQLException();
	}

	/**
	 * Expects anyo, serie, numero, cliente, cambio, importe, docum, fecha and formapago. These may
	 * be followed by either a ready XArray of [XDate, BigDecimal] due pairs or one or two fixed
	 * payment days; anything further throws.
	 */
	private void insertCobros(Iterator it) throws SQLException {
		Integer anyo = (Integer)it.next();
		String serie = (String)it.next();
		Integer numero = (Integer)it.next();
		Integer cliente = (Integer)it.next();
		BigDecimal cambio = (BigDecimal)it.next();
		BigDecimal importe = (BigDecimal)it.next();
		String docum = (String)it.next();
		XDate fecha = (XDate)it.next();
		Integer formapago = (Integer)it.next();
		Integer diapago1 = null;
		Integer diapago2 = null;
		XArray arrV = null;
		if (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof XArray) {
				arrV = (XArray)obj;
			} else {
				diapago1 = (Integer)obj;
				if (it.hasNext()) {
					diapago2 = (Integer)it.next();
				}
				// The fixed days end ascending, without duplicates and with diapago1 filled first:
				// (20,5) becomes (5,20), (10,10) becomes (10,null) and (null,10) becomes
				// (10,null).
				if ((diapago1!=null)&&(diapago2!=null)) {
					if (diapago1.intValue()==diapago2.intValue())
						diapago2 = null;
					else if (diapago1.intValue()>diapago2.intValue()) {
						Integer aux = diapago2;
						diapago2 = diapago1;
						diapago1 = aux;
					}
				}
				if (diapago1==null) {
					diapago1 = diapago2;
					diapago2 = null;
				}
			}
		}
		if (it.hasNext()) {
			throw new SQLException();
		}
		// A zero total is rejected before any row is written.
		if (importe.signum()==0)
			throw new SQLException("El importe no puede ser 0.");
		if (arrV==null)
			arrV = buildVencimientos(cliente,fecha,importe,formapago,diapago1,diapago2);
		// GESTIPO 'R' and GESCODIGO are filled only when getRepresentante returns a code;
		// otherwise both stay null.
		Integer representante = getRepresentante(cliente);
		PreparedStatement st_ins = st_cobros;
		if (st_ins==null)
			st_ins = st_cobros = prepareInsert(
				"COBROS",
				"CLIENTE","CAMBIO","SITUACION","FORMAPAGO","DOCUMENTO"
				,"FECHADOC","GESTIPO","GESCODIGO","IMPAGASTO","RECIBIDO"
				,"FECHAVEN","FECHAINI","IMPORTE","INDEX","CODIGO"
			);
		// Slots 1 to 10 are the same for every due date. c_docum (5) and c_fecha (11) mark the
		// slots rewritten in the loop: FECHAVEN and FECHAINI both get the due date and IMPORTE
		// gets its amount.
		int c = 1;
		st_ins.setObject(c++,cliente);
		st_ins.setObject(c++,cambio);
		st_ins.setObject(c++,"0");
		st_ins.setObject(c++,formapago);
		int c_docum = c;
		st_ins.setObject(c++,docum);
		st_ins.setObject(c++,fecha);
		st_ins.setObject(c++,representante==null?null:"R");
		st_ins.setObject(c++,representante==null?null:representante);
		st_ins.setObject(c++,Boolean.valueOf(false));
		st_ins.setObject(c++,Boolean.valueOf(false));
		int c_fecha = c;
		PreparedStatement st_iva = st_ins_cobros_iva;
		if (st_iva==null)
			st_iva = st_ins_cobros_iva = prepareInsert("COBROSIVA","COBRO","ANYO","SERIE","NUMERO");
		// Slot 1 of the COBROSIVA insert is the new cobro code, set per due date; slots 2 to 4
		// hold the record key.
		int c_iva = 2;
		st_iva.setObject(c_iva++,anyo);
		st_iva.setObject(c_iva++,serie);
		st_iva.setObject(c_iva++,numero);
		for (int i=0;i<arrV.size();i++) {
			XArray pago = (XArray)arrV.get(i);
			XDate fecha_venc = (XDate)pago.get(0);
			BigDecimal importe_venc = (BigDecimal)pago.get(1);
			// After the loop importe holds the total minus the sum of all due amounts, checked
			// only once every row is inserted.
			importe = importe.subtract(importe_venc);
			c = c_fecha;
			st_ins.setObject(c++,fecha_venc);
			st_ins.setObject(c++,fecha_venc);
			st_ins.setObject(c++,importe_venc);
			// With several due dates each gets docum plus "/n", cut to 20 characters: "F123" over
			// three dates gives "F123/1", "F123/2" and "F123/3". A single due date keeps docum as
			// set above.
			if (arrV.size()>1) {
				String docum2 = docum+"/"+(i+1);			
				if (docum2.length()>20)
					docum2 = docum2.substring(0,20);
				st_ins.setObject(c_docum,docum2);
			}
			// El insert devuelve el codigo del cobro generado
			Integer codigo_cobro = st_ins.executeUpdate();
			st_iva.setObject(1,codigo_cobro);
			st_iva.executeUpdate();
			updatePagos(cliente,importe_venc);
		}
		if (importe.signum()!=0)
			throw new SQLException(
				"La suma de los importes de los cobros no coincide con el total a pagar."+
				" Diferencia: "+importe
			);
		// Receipts are generated only after the split has been checked against the total.
		generateRecibos(anyo,serie,numero);
	}

	/**
	 * Locks every cobro linked to the record through COBROSIVA and deletes them one at a time. The
	 * first one whose SITUACION is not '0' throws, and each deleted amount is sent negated with
	 * type "C".
	 */
	private void deleteCobros(Iterator it) throws SQLException {
		Integer anyo = (Integer)it.next();
		String serie = (String)it.next();
		Integer numero = (Integer)it.next();
		assert !it.hasNext();
		if (st_del_cobros==null)
			st_del_cobros = prepareStatement("DELETE FROM COBROS WHERE CODIGO=?");
		if (st_cobros_iva==null)
			st_cobros_iva = prepareStatement(
				"SELECT EXCLUSIVE COBRO,C.CLIENTE,C.IMPORTE,C.SITUACION FROM COBROSIVA,COBROS C"+
				" WHERE COBRO=C.CODIGO ORDER BY ANYO,SERIE,NUMERO"+
				" INDEX ANYO=?,SERIE=?,NUMERO=?"
			);
		st_cobros_iva.setObject(1,anyo);
		st_cobros_iva.setObject(2,serie);
		st_cobros_iva.setObject(3,numero);
		ResultSet rs = st_cobros_iva.executeQuery();
		while (rs.next()) {
			if(!rs.getString("C.SITUACION").equals("0"))
			 throw new SQLException("Los cobros del registro de IVA no están todos pendientes.");
			st_del_cobros.setObject(1,rs.getObject(1));
			if (st_del_cobros.executeUpdate()==0)
				throw new SQLException("No se ha podido borrar los cobros.");
			updatePagos(rs.getObject("C.CLIENTE"),rs.getBigDecimal("C.IMPORTE").negate());
		}
	}

	private Integer getRepresentante(Integer cliente) throws SQLException {
		if (st_representante==null)
			st_representante = prepareStatement("SELECT REPRESENTANTE,REPASIGCOBROS FROM CLIENTES WHERE CODIGO=?");
		st_representante.setObject(1,cliente);
		ResultSet rs = st_representante.executeQuery();
		rs.next();
		// The client's representative is returned only when REPASIGCOBROS is true, even if
		// REPRESENTANTE is set.
		return rs.getBoolean("REPASIGCOBROS")?(Integer)rs.getObject("REPRESENTANTE"):null;
	}

	/**
	 * Returns [XDate, BigDecimal] pairs. A negative amount, or form type 5 without DIASVEN, yields
	 * a single pair on fecha for the whole amount with no date adjustment. Otherwise DIASVEN holds
	 * comma-separated day offsets; null or no tokens means the single offset 0.
	 */
	public static XArray calcularVencimientos(XDate fecha
			,BigDecimal importe
			,int tipo_forma
			,String diasven
			,Integer vac_ini_d1
			,Integer vac_ini_m1
			,Integer vac_fin_d1
			,Integer vac_fin_m1
			,Integer vac_ini_d2
			,Integer vac_ini_m2
			,Integer vac_fin_d2
			,Integer vac_fin_m2
			,Integer diapago1
			,Integer diapago2) throws SQLException {
		XArray arr = new XArray();
		boolean sin_vencimiento = tipo_forma==5 && diasven==null;
		if (importe.signum()<0 || sin_vencimiento) {
			XArray pago = new XArray(2);
			pago.add(fecha);
			pago.add(importe);
			arr.add(pago);
		} else {
			int dias[] = {0};
			// Offsets must rise strictly: "30,60,90" is accepted while "30,30" or "60,30" throws;
			// a non-numeric token makes parseInt throw NumberFormatException.
			if (diasven!=null && new StringTokenizer(diasven,",").hasMoreTokens()) {
				StringTokenizer st = new StringTokenizer(diasven,",");
				dias = new int[st.countTokens()];
				for (int i=0;i<dias.length;i++) {
					dias[i] = Integer.parseInt(st.nextToken().trim());
					if ((i>0)&&(dias[i-1]>=dias[i]))
						throw new SQLException("Los días de vencimiento están mal definidos.");
				}
			}
			BigDecimal n_vencs = BigDecimal.valueOf(dias.length);
			// Each share is the total divided by the count, truncated to cents, and the leftover
			// cents go one each to the first due dates: with a one-cent step, 100.00 over three
			// offsets leaves 0.01 and gives 33.34, 33.33, 33.33.
			BigDecimal venc = importe.divide(n_vencs,2,RoundingMode.DOWN);
			// Dividir el importe en vencimientos iguales; el resto se reparte de centimo en centimo
			BigDecimal importe_vto;
			BigDecimal resto = importe.subtract(venc.multiply(n_vencs));
			BigDecimal dec = CTES.UNO.movePointLeft(2);
			GregorianCalendar calendar = new GregorianCalendar();
			for (int i=0;i<dias.length;i++) {
				importe_vto = venc;
				if (resto.signum()>0) {
					resto = resto.subtract(dec);
					importe_vto = importe_vto.add(dec);
				}
				if (importe_vto.signum()<0) {
					throw new SQLException();
				} else if (importe_vto.signum()==0) {
					break;
				}
				// The shared calendar is reset to fecha each time, so every offset counts from the
				// document date, not from the previous due date.
				calendar.setTime(fecha);
				calendar.add(Calendar.DATE,dias[i]);
				adjustFixedDays(calendar,diapago1,diapago2);
				// Fixed days are applied first, then each vacation period in turn; the second
				// period sees the date as left by the first.
				adjustVacaciones(calendar,vac_ini_d1,vac_ini_m1,vac_fin_d1,vac_fin_m1);
				adjustVacaciones(calendar,vac_ini_d2,vac_ini_m2,vac_fin_d2,vac_fin_m2);
				XArray pago = new XArray(2);
				pago.add(new XDate(calendar));
				pago.add(importe_vto);
				arr.add(pago);
			}
		}
		return arr;
	}

	/**
	 * Loads the client's two vacation periods (start and end day and month each) and the payment
	 * form's TIPO and DIASVEN, then delegates to calcularVencimientos; an unknown client throws.
	 */
	private XArray buildVencimientos(Integer cliente
		,XDate fecha
		,BigDecimal importe
		,Integer formapago
		,Integer diapago1
		,Integer diapago2) throws SQLException {
		if (st_vacaciones==null)
			st_vacaciones = prepareStatement("SELECT VACINID1,VACINIM1,VACFIND1,VACFINM1,VACINID2,VACINIM2,VACFIND2,VACFINM2 FROM CLIENTES WHERE CODIGO=?");
		st_vacaciones.setObject(1,cliente);
		ResultSet rs = st_vacaciones.executeQuery();
		if (!rs.next())
			throw new SQLException("No existe el cliente "+cliente);
		int i=1;
		Integer vac_ini_d1 = (Integer)rs.getObject(i++);
		Integer vac_ini_m1 = (Integer)rs.getObject(i++);
		Integer vac_fin_d1 = (Integer)rs.getObject(i++);
		Integer vac_fin_m1 = (Integer)rs.getObject(i++);
		Integer vac_ini_d2 = (Integer)rs.getObject(i++);
		Integer vac_ini_m2 = (Integer)rs.getObject(i++);
		Integer vac_fin_d2 = (Integer)rs.getObject(i++);
		Integer vac_fin_m2 = (Integer)rs.getObject(i++);
		if (st_formapago==null)
			st_formapago = prepareStatement("SELECT DIASVEN,TIPO FROM FORMASPAGO WHERE CODIGO=?");
		st_formapago.setObject(1,formapago);
		ResultSet rs1 = st_formapago.executeQuery();
		rs1.next();
		return calcularVencimientos(fecha
			,importe
			,rs1.getInt("TIPO")
			,rs1.getString("DIASVEN")
			,vac_ini_d1,vac_ini_m1,vac_fin_d1,vac_fin_m1
			,vac_ini_d2,vac_ini_m2,vac_fin_d2,vac_fin_m2
			,diapago1,diapago2
		);
	}

	private void updatePagos(Object cliente, BigDecimal importe) throws SQLException {
		if (pago_act==null) {
			pago_act = new PAGOSPDT_ACTUALIZAR();
			pago_act.init(this);
		}
		pago_act.run("C",(Integer)cliente,importe);
	}

	/**
	 * Moves the date forward to the next listed fixed day of the month. With days 10 and 25, 12
	 * March becomes 25 March and 10 March stays. 27 March passes both, so it restarts on 1 April
	 * and becomes 10 April. Days must lie in 1..31 and, when two are given, ascend strictly with
	 * diapago1 set; otherwise it throws.
	 */
	private static void adjustFixedDays(GregorianCalendar calendar,Integer diapago1,Integer diapago2) throws SQLException {
		int diapago[];
		// Sin dias fijos no se modifica la fecha
		if (diapago2==null) {
			if (diapago1==null)
				return;
			diapago = new int[]{diapago1};
		} else {
			if (diapago1==null)
				throw new SQLException("Los días fijos de pago están mal definidos.");
			diapago = new int[]{diapago1,diapago2};
			if (diapago[0]>=diapago[1])
				throw new SQLException("Los días fijos de pago están mal definidos.");
		}
		for (int i=0;i<diapago.length;i++)
			if (diapago[i]<1 || diapago[i]>31)
				throw new SQLException("Los días fijos de pago están mal definidos.");
		// Si el dia supera el mayor de los dias fijos
		if (calendar.get(Calendar.DAY_OF_MONTH)>diapago[diapago.length-1]) {
			// Pasa al siguiente mes el primer dia
			calendar.set(Calendar.DAY_OF_MONTH,1);
			calendar.add(Calendar.MONTH,1);
		}
		for (int i=0;i<diapago.length;i++) {
			// Dia fijo
			if (calendar.get(Calendar.DAY_OF_MONTH)==diapago[i]) {
				return;
			} else if (calendar.get(Calendar.DAY_OF_MONTH)<diapago[i]) {
				// Guardar el mes (por posible desbordamiento de mes con el metodo set)
				int aux = calendar.get(Calendar.MONTH);
				// Nuevo dia fijo
				calendar.set(Calendar.DAY_OF_MONTH,diapago[i]);
				// Example: with fixed day 31, 5 February in a non-leap year rolls into March and
				// is brought back to 28 February.
				if (aux!=calendar.get(Calendar.MONTH)) {
					// Ha desbordado. Volver al mes anterior y poner el último dia (da igual el dia que proponga en diapago[i])
					calendar.set(Calendar.MONTH,aux);
					calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				}
				return;
			}
		}
	}

	/**
	 * All four values null means no period, and a partial definition throws. The period is built
	 * in the due date's year. When the start falls after the end (15 Dec to 15 Jan), the end moves
	 * to the next year, or the start to the previous year when the due date is not after the end.
	 */
	private static void adjustVacaciones(GregorianCalendar calendar,Integer vac_ini_d,Integer vac_ini_m,Integer vac_fin_d,Integer vac_fin_m) throws SQLException {
		if ((vac_ini_d==null)&&(vac_ini_m==null)&&(vac_fin_d==null)&&(vac_fin_m==null))
			return;
		else if ((vac_ini_d==null)||(vac_ini_m==null)||(vac_fin_d==null)||(vac_fin_m==null))
			throw new SQLException("Los periodos vacacionales están mal definidos.");
		// Componer intervalo fecha
		XDate dia_free = new XDate(calendar);
		// dia_fijo keeps the due day of the month, so a date pushed past a period lands on that
		// same day in a later month.
		int dia_fijo = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH,1);
		calendar.set(Calendar.MONTH,vac_ini_m.intValue()-1);
		// Period days are clamped to the month's length, so a period ending on 31 April ends on 30
		// April.
		calendar.set(Calendar.DAY_OF_MONTH,Math.min(vac_ini_d.intValue(),calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		XDate dia_ini = new XDate(calendar);
		calendar.set(Calendar.DAY_OF_MONTH,1);
		calendar.set(Calendar.MONTH,vac_fin_m.intValue()-1);
		calendar.set(Calendar.DAY_OF_MONTH,Math.min(vac_fin_d.intValue(),calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		XDate dia_fin = new XDate(calendar);
		if (dia_ini.compareTo(dia_fin)>0) {
			if (dia_free.compareTo(dia_fin)>0) {
				calendar.add(Calendar.YEAR,1);
				dia_fin = new XDate(calendar);
			} else {
				calendar.setTime(dia_ini);
				calendar.add(Calendar.YEAR,-1);
				dia_ini = new XDate(calendar);
				calendar.setTime(dia_fin);
			}
		}
		// Comprobar si el dia está en el intervalo
		if ((dia_free.compareTo(dia_ini)>=0)&&(dia_free.compareTo(dia_fin)<=0)) {
			// Dia siguiente
			calendar.add(Calendar.DATE,1);
			// In every branch above the calendar ends on dia_fin, so the add gives the day after
			// the period. Pinning the original day then moves 15 August, in a 1–31 August period,
			// to 1 September and on to 15 September.
			adjustFixedDays(calendar,Integer.valueOf(dia_fijo),null);
		} else {
			// A date outside the period is restored unchanged.
			calendar.setTime(dia_free);
		}
	}

	private void generateRecibos(Integer anyo,String serie,Integer numero) throws SQLException{
		if(rec_gen==null){
			rec_gen = new RECIBOS_GENERAR();
			rec_gen.init(this);
	}
		rec_gen.run(anyo,serie,numero);
	}

	/**
	 * Each statement is closed and its field cleared, and both helper procedures are closed too.
	 */
	public void close() throws SQLException {
		close(st_cobros);
		st_cobros = null;
		close(st_del_cobros);
		st_del_cobros = null;
		close(st_cobros_iva);
		st_cobros_iva = null;
		close(st_ins_cobros_iva);
		st_ins_cobros_iva = null;
		close(st_representante);
		st_representante = null;
		close(st_vacaciones);
		st_vacaciones = null;
		close(st_formapago);
		st_formapago = null;
		close(pago_act);
		close(rec_gen);
	}

}
