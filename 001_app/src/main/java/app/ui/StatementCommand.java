/*
 * Base for prepared statements: it holds the owning session through a WeakReference and a shared
 * flag, and subclasses implement execute and may override the empty reset.
 */
package app.ui;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class StatementCommand {
  private final WeakReference session;
  protected final  boolean shared;

  public StatementCommand(WeakReference session, boolean shared) {
    this.session = session;
    this.shared = shared;
  }

  /**
   * Returns null once the session object has been garbage-collected.
   */
  protected DatabaseSession connection() {
    return (DatabaseSession)session.get();
  }
  
  public abstract Object execute(DataReader in, DataWriter out) throws IOException;

  public void reset() {
    // Nada en default.
  }
}
