/*
 * Reads a parsed statement from the client, dispatches on its leading token codes to a command or
 * cursor factory, and reports the outcome as an int. The return value is -1 when a result cursor
 * was built and can be fetched with getResult, 1 only when a checkpoint reports true, and 0
 * otherwise. The executor holds at most one command and one result cursor at a time; both are
 * cleared by close, which executeStatement runs before every new statement. The pagination level
 * is kept here and pushed into the result cursor whenever it is fetched or changed, so the usual
 * order is execute, then getResult, then steps on the cursor.
 */
package app.ui;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import engine.SelectInterpreter;

import lib.util.XArray;

/**
 * Ejecutor de sentencias, que tras el parsing sabe realizar la acción.
 */
public class StatementExecutor {

    /**
     * La referencia débil del contexto.
     */
    protected final WeakReference contextRef;

    /**
     * Si la clase debe enviar por streaming los datos.
     */
    protected final boolean streamed;

    /**
     * El comando en ejecución.
     */
    protected StatementCommand cursor;

    /**
     * Cursor de resultado.
     */
    protected BaseCursor resultCursor;

    /**
     * Nivel de paginación.
     */
    private int level;

    /**
     * Crea el ejecutor.
     */
    public StatementExecutor(WeakReference ctx, boolean streamed) {
        this.contextRef = ctx;
        this.streamed = streamed;
        // Streamed executors start at level 1, which under BaseCursor's rule sends at most one row
        // per step. Buffered executors start at 0, which lets the cursor decide how many rows to
        // send.
        this.level = streamed ? 1 : 0;
    }

    /**
     * Para invocar desde las clases derivadas.
     */
    protected final DatabaseSession getContext() {
        return (DatabaseSession) contextRef.get();
    }

    /**
     * Indica si el comando actual es un ProcedureCall.
     */
    public final boolean hasCursor() {
        // True only when the current command was built by openStream. A null command or any other
        // command type gives false.
        return cursor instanceof ProcedureCall;
    }

    /**
     * Libera el comando y el cursor actuales.
     */
    public final void close() {
        // Only one branch runs: a stored command is reset, and the result cursor is closed only
        // when there is no command. Any Throwable is logged instead of thrown. The finally block
        // empties both fields so the executor is left clean even if reset or close fails.
        try {
            if (cursor != null) {
                cursor.reset();
            } else if (resultCursor != null) {
                resultCursor.close();
            }
        } catch (Throwable t) {
            ErrorReporter.logError(t);
        } finally {
            cursor = null;
            resultCursor = null;
        }
    }

    /**
     * Ejecuta una sentencia ya parseada.
     */
    protected final int executeStatement(DataReader in, DataWriter out, XArray stmt) throws IOException {
        // Reinicia el objeto por si hubiera basura.
        close();

        // Arranca la ejecución.
        Iterator it = stmt.iterator();
        // The first token picks the statement family. Each handler consumes the remaining tokens
        // from the same iterator, and an unknown code raises StatementException. An empty array
        // makes next() throw NoSuchElementException.
        SqlToken token = (SqlToken) it.next();
        switch (token.getCode()) {
            case 3:
                return executeDataCommand(it);
            case 15:
                return openStream(in, out, it);
            case 18:
                return checkReady(it);
            case 20:
                return executeMerge(it);
            case 21:
                return executeFlag(it);
            case 23:
                return executeCommand(it);
            case 28:
                return executeOption(it);
            case 32:
                return executeTableCommand(it);
            case 37:
                return openChild(it);
            case 38:
                return executeUpdateAll(it);
            case 45:
                return executeSelectAll(it);
            case 52:
                return executeCommit(it);
            case 75:
                return executeDrop(it);
            case 76:
                return executeReset(it);
            case 80:
                return openCursor(it);
            case 82:
                return executeControl(it);
            case 96:
                return executeNamed(it);
            default:
                throw new StatementException();
        }
    }

    /**
     * Lee la sentencia del DataReader y la ejecuta.
     *
     * @return -1 si hay un cursor de resultado, 0 o 1 en otro caso.
     */
    public int execute(DataReader in, DataWriter out) throws IOException {
        // Parsea el comando.
        XArray stmt = ArrayCodec.readArray(in);
        // The whole statement is decoded before execution starts. When the result is -1, the
        // caller is expected to fetch the cursor through getResult.
        return executeStatement(in, out, stmt);
    }

    private int executeCommand(Iterator it) throws IOException {
        SqlToken t;
        // The second token picks the object kind. Each branch hands the context and the remaining
        // tokens to its creator and returns 0.
        switch ((t = (SqlToken) it.next()).getCode()) {
            case 24:
                DatabaseCreator.createDatabaseFrom(getContext(), it);
                return 0;
            case 70:
                CreateProcedureCommand.createProcedure(getContext(), it);
                return 0;
            case 87:
                TableCreator.createTable(getContext(), it);
                return 0;
            case 97:
                UserDefiner.defineUser(getContext(), it);
                return 0;
            case 99:
                ViewCreator.createView(getContext(), it);
                return 0;
            default:
                throw new StatementException();
        }
    }

    private int executeTableCommand(Iterator it) throws IOException {
        SqlToken t;
        // The same second-token codes as executeCommand, routed here to the drop handlers.
        switch ((t = (SqlToken) it.next()).getCode()) {
            case 24:
                DropDatabaseCommand.dropDatabase(getContext(), it);
                return 0;
            case 70:
                DropProcedureCommand.dropProcedure(getContext(), it);
                return 0;
            case 87:
                DropTableCommand.dropTable(getContext(), it);
                return 0;
            case 97:
                DropUserCommand.dropUser(getContext(), it);
                return 0;
            case 99:
                DropViewCommand.dropView(getContext(), it);
                return 0;
            default:
                throw new StatementException();
        }
    }

    private int executeDataCommand(Iterator it) throws IOException {
        SqlToken t;
        // Only three object kinds are accepted here; any other code is rejected.
        switch ((t = (SqlToken) it.next()).getCode()) {
            case 70:
                ProcedureClassCommand.execute(getContext(), it);
                return 0;
            case 87:
                AlterTableCommand.alter(getContext(), it);
                return 0;
            case 97:
                AlterUserCommand.alterUser(getContext(), it);
                return 0;
            default:
                throw new StatementException();
        }
    }

    /**
     * Ejecuta un InsertCommand.
     */
    private int executeSelectAll(Iterator it) throws IOException {
        // Crea el comando.
        cursor = new InsertCommand(contextRef, streamed, it);
        // Lo inicia.
        return ((Integer) cursor.execute(null, null)).intValue();
    }

    /**
     * Ejecuta un UpdateStatement o, con la opción, un CascadeUpdate sobre el nombre dado.
     */
    private int executeNamed(Iterator it) throws IOException {
        SqlToken t;
        boolean opt = false;
        // An optional leading token with code 16 switches from UpdateStatement to CascadeUpdate.
        // In both cases the next token must have code 59, and its text is the target name.
        if ((t = (SqlToken) it.next()).getCode() == 16) {
            opt = true;
            t = (SqlToken) it.next();
        }
        if (t.getCode() != 59) {
            throw new StatementException();
        }
        cursor = opt ? new CascadeUpdate(contextRef, streamed, t.toString(), it) : new UpdateStatement(contextRef, streamed, t.toString(), it);
        // The command is executed with no reader or writer, and its Integer result becomes the
        // return value. The command stays in cursor so that close() can reset it later.
        return ((Integer) cursor.execute(null, null)).intValue();
    }

    /**
     * Ejecuta un DeleteCommand o libera un savepoint.
     */
    private int executeOption(Iterator it) throws IOException {
        Object t = (SqlToken) it.next();
        // There are two forms. Code 36 followed by a name builds a DeleteCommand over the
        // remaining tokens. Code 77 followed by a name and nothing else releases that savepoint.
        if (((SqlToken) t).getCode() == 36) {
            t = (SqlToken) it.next();
            if (((SqlToken) t).getCode() != 59) {
                throw new StatementException();
            }
            // Crea el comando.
            cursor = new DeleteCommand(contextRef, streamed, ((SqlToken) t).toString(), it);
            // Lo inicia.
            return ((Integer) cursor.execute(null, null)).intValue();
        } else if (((SqlToken) t).getCode() == 77) {
            t = (SqlToken) it.next();
            if (((SqlToken) t).getCode() != 59) {
                throw new StatementException();
            }
            // Trailing tokens after the savepoint name are rejected.
            if (it.hasNext()) {
                throw new StatementException();
            }
            getContext().releaseSavepoint(((SqlToken) t).toString());
            return 0;
        } else {
            throw new StatementException();
        }
    }

    /**
     * Construye un cursor de resultado.
     */
    private int openCursor(Iterator it) {
        // No command is stored, so close() will close this cursor directly. No rows are produced
        // here; they come from later step calls on the cursor.
        resultCursor = SelectInterpreter.create(contextRef, streamed, it);
        return -1;
    }

    /**
     * Construye un cursor devuelto por un ProcedureCall.
     */
    private int openStream(DataReader in, DataWriter out, Iterator it) throws IOException {
        cursor = new ProcedureCall(contextRef, streamed, it);
        // Both fields are set, so close() resets the ProcedureCall rather than closing the
        // returned cursor. A procedure that yields no cursor makes the method return 0 instead of
        // -1.
        resultCursor = (BaseCursor) cursor.execute(in, out);
        return resultCursor == null ? 0 : -1;
    }

    /**
     * Construye un cursor sobre los metadatos del objeto.
     */
    private int openChild(Iterator it) {
        SqlToken t;
        // Code 87 builds a table-description cursor and code 24 a table-list cursor. Both paths
        // return -1.
        if ((t = (SqlToken) it.next()).getCode() == 87) {
            resultCursor = DescribeTableFactory.describeTable(getContext(), streamed, it);
        } else if (t.getCode() == 24) {
            resultCursor = ListTablesFactory.listTables(getContext(), streamed, it);
        } else {
            throw new StatementException();
        }
        return -1;
    }

    private int executeControl(Iterator it) throws IOException {
        SqlToken t;
        // There are four two-token forms. Each one checks the second token's code and that nothing
        // follows before it touches the session. Only the 77 form takes its second token's text as
        // a savepoint name.
        switch ((t = (SqlToken) it.next()).getCode()) {
            case 18:
                t = (SqlToken) it.next();
                if (t.getCode() != 56) {
                    throw new StatementException();
                }
                if (it.hasNext()) {
                    throw new StatementException();
                }
                getContext().freeze();
                break;
            case 77:
                t = (SqlToken) it.next();
                if (t.getCode() != 59) {
                    throw new StatementException();
                }
                if (it.hasNext()) {
                    throw new StatementException();
                }
                // Establece el SAVEPOINT.
                getContext().setSavepoint(t.toString());
                break;
            case 33:
                t = (SqlToken) it.next();
                if (t.getCode() != 56) {
                    throw new StatementException();
                }
                if (it.hasNext()) {
                    throw new StatementException();
                }
                getContext().lockExclusive();
                break;
            case 83:
                t = (SqlToken) it.next();
                if (t.getCode() != 56) {
                    throw new StatementException();
                }
                if (it.hasNext()) {
                    throw new StatementException();
                }
                getContext().unlockExclusive();
                break;
            default:
                throw new StatementException();
        }
        return 0;
    }

    /**
     * Finaliza la transacción.
     */
    private int executeFlag(Iterator it) throws IOException {
        // The trailing-token check is an assert, so it runs only when assertions are enabled.
        assert !it.hasNext();
        getContext().endCommit(true);
        return 0;
    }

    /**
     * Rollback, al SAVEPOINT si se indica su nombre.
     */
    private int executeReset(Iterator it) throws IOException {
        // A single name token with code 59 rolls back to that savepoint. No token at all rolls
        // back fully.
        if (it.hasNext()) {
            SqlToken t = (SqlToken) it.next();
            if (t.getCode() != 59) {
                throw new StatementException();
            }
            assert !it.hasNext();
            // Rollback al SAVEPOINT.
            getContext().rollbackToSavepoint(t.toString());
        } else {
            // Rollback.
            getContext().rollback();
        }
        return 0;
    }

    private int checkReady(Iterator it) throws IOException {
        assert !it.hasNext();
        // This is the only handler that can return 1, mapping the checkpoint result to 1 or 0.
        return getContext().checkpoint() ? 1 : 0;
    }

    private int executeCommit(Iterator it) throws IOException {
        SqlToken t;
        // The second token must have code 87 before the rest is handed to SetCommand.
        if ((t = (SqlToken) it.next()).getCode() != 87) {
            throw new StatementException();
        }
        SetCommand.applySetting(getContext(), it);
        return 0;
    }

    private int executeUpdateAll(Iterator it) throws IOException {
        // Ejecuta el GRANT.
        GrantCommand.grant(getContext(), it);
        return 0;
    }

    private int executeDrop(Iterator it) throws IOException {
        // Ejecuta el REVOKE.
        RevokeCommand.revoke(getContext(), it);
        return 0;
    }

    private int executeMerge(Iterator it) throws IOException {
        // Ejecuta el COMMENT.
        CommentCommand.comment(getContext(), it);
        return 0;
    }

    /**
     * Proporciona el cursor de resultado.
     */
    public final BaseCursor getResult() {
        // The stored level is reapplied on every fetch, so a cursor built after setLevel still
        // gets the current level. A SelectCursor built with limitOne overrides it and keeps level
        // 1.
        if (resultCursor != null) {
            resultCursor.setLevel(level);
        }
        return resultCursor;
    }

    /**
     * Establece el nivel de paginación del cursor.
     */
    public final void setLevel(int level) {
        // The level is stored for cursors built later and also pushed into the current cursor, if
        // there is one.
        this.level = level;
        if (resultCursor != null) {
            resultCursor.setLevel(level);
        }
    }
}
