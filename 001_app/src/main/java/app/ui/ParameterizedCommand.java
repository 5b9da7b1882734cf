/*
 * Holds a prepared statement as a token tree and rebinds its parameter markers on each run. The
 * first constructor reads the tree and records every parameter token in depth-first order. The
 * copy constructor builds a tree with new parameter tokens and shares the rest. execute binds
 * incoming values to the recorded markers, then uses the existing cursor, reuses an unfinished
 * select result, or runs the statement from the tokens.
 */
package app.ui;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class ParameterizedCommand extends StatementExecutor {
	private final XArray tokens;
	/**
	 * Parameter tokens in depth-first order; client position n maps to index n-1.
	 */
	private final ArrayList markedParams;

	public ParameterizedCommand(WeakReference contextRef, boolean streamed, DataReader in)
	throws IOException {
		super(contextRef, streamed);

		markedParams = new ArrayList();
		tokens = ArrayCodec.readArray(in);
		collectParams(tokens);
	}

	public ParameterizedCommand(ParameterizedCommand source, boolean streamed) {
		super(source.contextRef, source.streamed);
		assert streamed == source.streamed;

		// copyParams fills markedParams as it walks, so the list must exist before tokens is
		// assigned.
		markedParams = new ArrayList(source.markedParams.size());
		tokens = copyParams(source.tokens);
	}

	/**
	 * Non-parameter tokens are shared with the source, and each parameter token is replaced, so
	 * binding a value on the copy leaves the source's tokens unchanged.
	 */
	private XArray copyParams(XArray source) {
		XArray copy = new XArray(source.size());
		Iterator iter = source.iterator();
		while (iter.hasNext()) {
			Object token = iter.next();
			if (token instanceof XArray) {
				copy.add(copyParams((XArray)token));
			} else if (((SqlToken)token).getCode() == SqlToken.PARAMETER_TOKEN) {
				SqlToken markedParam = SqlToken.forCode(SqlToken.PARAMETER_TOKEN);
				copy.add(markedParam);
				markedParams.add(markedParam);
			} else {
				copy.add(token);
			}
		}
		return copy;
	}

	private void collectParams(XArray source) {
		Iterator iter = source.iterator();
		while (iter.hasNext()) {
			Object token = iter.next();
			if (token instanceof XArray) {
				collectParams((XArray)token);
			} else if (((SqlToken)token).getCode() == SqlToken.PARAMETER_TOKEN) {
				markedParams.add(token);
			}
		}
	}

	@Override
	public int execute(DataReader in, DataWriter out) throws IOException {
		bindParams(in);
		try {
			// A cursor result is kept in resultCursor and reported as -1, and a null result counts
			// as 0. An unfinished SelectCursor is reset and reused instead of running the
			// statement again.
			if (cursor != null) {
				Object result = cursor.execute(in, out);
				if (result instanceof BaseCursor) {
					resultCursor = (BaseCursor)result;
					result = -1;
				}
				return result == null ? 0 : ((Integer)result).intValue();
			} else if (resultCursor instanceof SelectCursor && !resultCursor.isExhausted()) {
				((SelectCursor)resultCursor).reset();
				return -1;
			}
		} catch (ClosedStatementException ex) {
			// the statement was closed; run it again from its tokens
		}
		// Reached when there is neither a cursor nor a reusable result, or after
		// ClosedStatementException.
		return executeStatement(in, out, tokens);
	}

	private void bindParams(DataReader in) {
		int len = in.readTag();
		for (int i = 0; i < len; i++) {
			// Positions are 1-based: tag 1 binds markedParams[0], while 0 or any value above the
			// count is a StatementException. This runs outside the try, so that exception is not
			// caught there.
			int pos = in.readTag() - 1;
			Object param = in.readValue();
			if (pos < 0 || pos >= markedParams.size()) throw new StatementException();
			((SqlToken)markedParams.get(pos)).set(param);
		}
	}

}
