/*
 * Defines the unpaid collections report. The constructor prepares a client-type filter and opens
 * its dialog, while createPage and createExport hand the work to a page source and a row source.
 * buildQuery turns the selection row into one parameterised SQL statement. Parameters go into a
 * list in the same order as their placeholders are appended, after the two type-filter
 * placeholders when that filter applies. The query is then run and returned open. getSituation
 * classifies the current record of such a query.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/** Creates List of Collections (unpaid). */
@SuppressWarnings("serial")
public class PendingCollectionsListing extends ReportBase
{
	AccountingParams owner;
	TypeFilterPanel typeFilter;

	public PendingCollectionsListing(Application application,
		AccountingParams owner)
	{
		super(application,"Listado de Cobros Pendientes");
		this.owner=owner;
		typeFilter=new TypeFilterPanel(application);
		typeFilter.removeRow(11);
		typeFilter.setValue("TIPOSCLI");
		new PendingCollectionsListingDialog(this);
	}

	@Override
    	public PageSource createPage(Rectangle size, Connection connection,
		Row selection) throws SQLException
	{
		return new PendingCollectionsPage(this,size,connection,selection);
	}

	@Override
	public RowSource createExport(PrintContext pContext,
		Connection connection, Row selection)
		throws IOException, SQLException
	{
		return new CollectionsRowSource(this,pContext,connection,
			selection);
	}

	/** Builds and runs the query for the given selection. */
	protected SQLQuery buildQuery(Connection connection,
		Row selection) throws SQLException
	{
		StringBuilder queryString;
		Object client,agent;
		Object dateStart,dateEnd;
		Object list,situation;
		Object valueObject;
		ArrayList allowedClientTypes;
		Object paymentForm;
		Object managementType,managementCode;
		ArrayList parameters;
		int index;

		client=selection.getValueByName("CLIENTE");
		agent=selection.getValueByName("REPRESENTANTE");
		dateStart=selection.getValueByName("FECHAINI");
		dateEnd=selection.getValueByName("FECHAFIN");
		situation=selection.getValueByName("SITUACION");
		list=selection.getValueByName("ORDENACION");
		allowedClientTypes=null;
		// The type filter applies only when no single client is chosen. With a client,
		// allowedClientTypes stays null, and neither the table function nor its two parameters are
		// added.
		if(client==null)
			allowedClientTypes=typeFilter.getItems();
		parameters=new ArrayList();
		queryString=new StringBuilder();
		queryString.append("SELECT CLIENTE,C.NOMBREF,FECHAVEN,CAMBIO,IMPORTE,"+
			"GESTIPO,GESCODIGO,FORMAPAGO,F.NOMBRE,DOCUMENTO,"+
			"FECHADOC,IMPAGADO,IMPAGASTO,TG.NOMBREF,RECIBIDO");
		// Optional columns are appended after RECIBIDO, so the column list changes with these two
		// flags.
		if(selection.getBooleanByName("TELEFONO"))
			queryString.append(",C.TELEFONO1");
		if(selection.getBooleanByName("OBSERV"))
			queryString.append(",OBSERV");
		queryString.append(" FROM COBROS,CLIENTES L,CONTACTOS C,"+
			"CONTACTOS TG,FORMASPAGO F");
		if(allowedClientTypes!=null)
		{
			// These two placeholders are bound first, so this clause must stay ahead of every
			// other placeholder in the text.
			queryString.append(",TIPOS_COMPROBAR ('CLITIPOS',"+
				"'CLIENTE',CLIENTE,?,?)");
		}
		queryString.append(" WHERE CLIENTE=L.CODIGO AND L.TIPO=C.TIPO "+
			"AND L.CODIGO=C.CODIGO AND FORMAPAGO=F.CODIGO "+
			"AND GESTIPO=TG.TIPO AND GESCODIGO=TG.CODIGO ");
		if(allowedClientTypes!=null)
			queryString.append(" AND TIPOS_COMPROBAR");
		if(client!=null){
			queryString.append(" AND CLIENTE=?");
			parameters.add(client);
		}
		if(agent!=null){
			queryString.append(" AND L.REPRESENTANTE=?");
			parameters.add(agent);
		}
		if(dateStart!=null){
			queryString.append(" AND FECHAVEN"+">=?");
			parameters.add(dateStart);
		}
		if(dateEnd!=null){
			queryString.append(" AND FECHAVEN"+"<=?");
			parameters.add(dateEnd);
		}
		if(situation!=null){
			// Only "P" and "I" are accepted; any other non-null SITUACION throws AssertionError.
			if(situation.equals("P")) queryString.append(" AND IMPAGADO=NULL");
			else if(situation.equals("I"))
				queryString.append(" AND IMPAGADO<>NULL");
			else throw new AssertionError();
		}
		// Three states: null adds no condition, otherwise the value is cast to Boolean and picks
		// RECIBIDO or NOT RECIBIDO.
		if((valueObject=selection.getValueByName("RECIBIDO"))!=null)
		{
			if((Boolean)valueObject)
				queryString.append(" AND RECIBIDO");
			else
				queryString.append(" AND NOT RECIBIDO");
		}
		// A specific payment form takes precedence, and the type check boxes are then ignored.
		if((paymentForm=selection.getValueByName("FORMAPAGO"))!=null) {
			queryString.append(" AND FORMAPAGO=?");
			parameters.add(paymentForm);
		}
		else {
			ArrayList types=new ArrayList();
			// Ticked boxes become an OR group with the numbers written inline, not as parameters.
			// FPAGT2 and FPAGT4 give " AND (F.TIPO=2 OR F.TIPO=4)", and no ticked box adds no
			// condition.
			for(int t=1;t<=5;t++){
				if(selection.getBooleanByName("FPAGT"+t)) types.add(t);}
			if(types.size()>0){
				queryString.append(" AND (F.TIPO="+types.get(0));
				for(int t=1;t<types.size();t++){
					queryString.append(" OR F.TIPO="+types.get(t));}
				queryString.append(")");
			}
			}
		// "#" becomes a NULL test with no parameter. The management code filter is applied only
		// when a type was chosen.
		if((managementType=selection.getValueByName("GESTIPO"))!=null){
			if("#".equals(managementType.toString()))
				queryString.append(" AND GESTIPO=NULL");
			else {
				queryString.append(" AND GESTIPO=?");
				parameters.add(managementType);
			}
			if((managementCode=selection.getValueByName("GESCODIGO"))!=null){
				queryString.append(" AND GESCODIGO=?");
				parameters.add(managementCode);}
		}
		// ORDENACION must be "C" or "F". Any other value throws an SQLException with no message,
		// and a null value fails on the equals call.
		if(list.equals("C")) queryString.append(" ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO");
		else if(list.equals("F")) queryString.append(" ORDER BY SITUACION,FECHAVEN,CLIENTE,CODIGO");
		else throw new SQLException();
		// The INDEX bounds use strict > and < while WHERE uses >= and <=. Under "C", client 7 with
		// a start date d1 adds ",CLIENTE=?,FECHAVEN>?", and 7 and d1 are bound after the WHERE
		// parameters. Under "C" the date bounds are added only when a client is set.
		queryString.append(" INDEX SITUACION='0'");
		if(list.equals("C")){
			if(client!=null){
				queryString.append(",CLIENTE=?");
				parameters.add(client);
				if(dateStart!=null){
					queryString.append(",FECHAVEN"+">?");
					parameters.add(dateStart);
				}
				if(dateEnd!=null){
					queryString.append(",FECHAVEN"+"<?");
					parameters.add(dateEnd);
				}
			}
		}
		else if(list.equals("F")){
			if(dateStart!=null){
				queryString.append(",FECHAVEN"+">?");
				parameters.add(dateStart);
			}
			if(dateEnd!=null){
				queryString.append(",FECHAVEN"+"<?");
				parameters.add(dateEnd);
			}
		}
		else throw new AssertionError();
		SQLQuery query2=new SQLQuery(connection,queryString.toString());
		// Placeholders are numbered from 1 and bound in order of appearance.
		index=1;
		if(allowedClientTypes!=null)
		{
			// The filter's selection and then its item list fill the two placeholders of the table
			// function.
			query2.set(index++,typeFilter.getSelection());
			query2.set(index++,allowedClientTypes);
		}
		for(Object parameter:parameters)
			query2.set(index++,parameter);
		query2.run();
		// Returned already run; the caller reads the records and is responsible for closing it.
		return query2;
	}

	/** Returns null when the collection has no unpaid mark, "G" when it
	    is unpaid with fees and "X" when it is unpaid without them. */
	String getSituation(SQLQuery query)
	{
		Object impaid;
		boolean fees;

		impaid=query.get("IMPAGADO");
		// IMPAGASTO is read even for records without IMPAGADO, but it only affects the result when
		// IMPAGADO is non-null; for example, non-null IMPAGADO with fees true gives "G".
		fees=query.getBoolean("IMPAGASTO");
		if(impaid==null) return null;
		return fees?"G":"X";
	}
}
