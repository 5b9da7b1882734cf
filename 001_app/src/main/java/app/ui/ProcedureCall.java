/*
 * Runs a stored procedure looked up by name on the connection. The constructor reads the name and
 * an optional argument token list. Each execute resolves those tokens to values and runs the
 * procedure as a worker or as a plain procedure. A result-set procedure with a return row type
 * comes back wrapped in a ProcedureResultCursor. Errors from the procedure, AssertionError
 * included, surface as DbException. reset closes the procedure and drops the reference.
 */
package app.ui;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRowType;
import db.jdbc.SQLWorkerProcedure;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import lib.util.XArray;
import lib.util.XMap;

public class ProcedureCall extends StatementCommand {
	private SQLProcedure procedure;
	private XArray argTokens;
	private XArray args;

	public ProcedureCall(WeakReference contextRef, boolean tokensShared, Iterator tokens) {
		super(contextRef, tokensShared);

		// Only a code-59 name token, optionally followed by one argument list, is accepted.
		SqlToken theToken = (SqlToken)tokens.next();
		if (theToken.getCode() != 59) throw new StatementException();
		procedure = connection().getProcedure(theToken.toString());
		if (tokens.hasNext()) {
			argTokens = (XArray)tokens.next();
			// args is sized to the token list and refilled on every execute; with no list it stays
			// empty.
			args = new XArray(argTokens.size());
			if (tokens.hasNext()) throw new StatementException();
		} else {
			args = new XArray(0);
		}
	}

	@Override
	public Object execute(DataReader in, DataWriter out) {
		// This local shadows the field and is non-null only for result-set procedures; running and
		// closing still go through the field.
		SQLResultSetProcedure procedure = this.procedure instanceof SQLResultSetProcedure ? (SQLResultSetProcedure)this.procedure : null;
		if (argTokens != null) {
			args.clear();
			Iterator tokens = argTokens.iterator();
			while (tokens.hasNext()) {
				// Each token's current value is read on every call, so the arguments reflect
				// whatever the tokens hold at execute time.
				Object token = ((SqlToken)tokens.next()).get();
				args.add(resolveArg(in, out, token));
			}
		}

		SQLRowType rowType = procedure == null ? null : procedure.getReturnRowType();
		try {
			if (this.procedure instanceof SQLWorkerProcedure) {
				((SQLWorkerProcedure)this.procedure).runWorker(args);
			} else {
				this.procedure.run(args);
			}
		} catch (AssertionError e) {
			throw new DbException(e);
		} catch (Exception e) {
			throw new DbException(e);
		}

		// Worked cases: a result-set procedure with a non-null return type yields a cursor built
		// with the row type read before the run; a plain procedure, or a null return type, yields
		// null.
		SQLRowType returnType = procedure == null ? null : procedure.getReturnRowType();
		return procedure == null || returnType == null ?
				null : new ProcedureResultCursor(this.shared, rowType, procedure);
	}

	private Object resolveArg(DataReader in, DataWriter out, Object token) {
		// Streamed values become input streams tied to this call's reader and writer. Arrays and
		// maps are resolved in place, one element at a time and recursively. Any other value is
		// returned as it is.
		if (token instanceof ChunkedStream) {
			return ((ChunkedStream)token).asInputStream(in, out);
		} else if (token instanceof XArray) {
			XArray xarray = (XArray)token;
			for (int i = 0, len = xarray.size(); i < len; i++) {
				Object arg = xarray.get(i);
				xarray.set(i, resolveArg(in, out, arg));
			}
		} else if (token instanceof XMap) {
			Iterator<Map.Entry> entries = ((XMap)token).entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry entry = entries.next();
				entry.setValue(resolveArg(in, out, entry.getValue()));
			}
		}
		return token;
	}

	@Override
	public void reset() {
		try {
			if (this.procedure instanceof SQLWorkerProcedure) {
				((SQLWorkerProcedure)this.procedure).closeWorker();
			} else {
				this.procedure.close();
			}
		} catch (AssertionError e) {
			throw new DbException(e);
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			// The reference is dropped whether or not closing succeeds.
			this.procedure = null;
		}
	}

}
