package app.ui;

import db.jdbc.SQLProcedure;
import db.jdbc.XDriver;

import java.io.IOException;
import java.util.HashMap;

public final class ProcedureClassLoader extends ClassLoader {

  private TableWriter connection;
  private HashMap classCache = new HashMap();

  public ProcedureClassLoader(TableWriter connection) {
    // The engine's own loader is the parent, so the delegated db.jdbc and lib.util classes are
    // the ones the engine uses, also when it was not loaded by the system class loader.
    super(ProcedureClassLoader.class.getClassLoader());
    this.connection = connection;
  }

  public static SQLProcedure newProcedure(String name) {
    Class klass = XDriver.getProcedure(name);
    if (klass == null)
      return null;

    try {
      return (SQLProcedure)klass.newInstance();
    }
    catch (AssertionError ex) { throw new DbException(ex); }
    catch (Exception ex) { throw new DbException(ex); }
  }

  public synchronized void release() throws IOException {
    if (classCache != null) {
      connection.close();
      connection = null;
      classCache = null;
    }
  }

  public synchronized SQLProcedure instantiate(String name) {
    try {
      return (SQLProcedure)loadClass(name).newInstance();
    }
    catch (AssertionError ex) { throw new DbException(ex); }
    catch (Exception ex) { throw new DbException(ex); }
  }

  public synchronized void evictClass(String name) {
    classCache.remove(name);
  }

  @Override
  public Class loadClass(String name) throws ClassNotFoundException {
    if (name.startsWith("java.") || name.startsWith("lib.util.") ||
        name.startsWith("db.jdbc."))
      return getParent().loadClass(name);

    // Classes are cached by their unqualified name.
    int c = name.lastIndexOf('.');
    String shortName = c < 0 ? name : name.substring(c + 1);
    Class klass = (Class)classCache.get(shortName);
    if (klass == null) {
      klass = super.loadClass(name);
      classCache.put(shortName, klass);
    }
    return klass;
  }

  @Override
  protected Class findClass(String shortName) {
    try {
      // Only the part after the last '.' is used.
      int c = shortName.lastIndexOf('.');
      String name = c < 0 ? shortName : shortName.substring(c + 1);

      try {
        TableDef def = connection.getSchema();
        KeyRecord k = new KeyRecord(def.getPrimaryIndex().getColumns());
        k.setValue(0, name);  // The class name is the first part of the key.
        Record rec = connection.getRowByKey(k);
        if (rec == null)
          throw new ClassNotFoundException(name);

        byte[] b = (byte[])rec.getValue(def.columnIndexOf("CLASSFILE"));
        Class klass = defineClass(null, b, 0, b.length);
        resolveClass(klass);
        return klass;
      }
      catch (ClassNotFoundException ex) {
        throw ex;   // Rethrow as is
      }
      catch (Exception ex) {
        ClassNotFoundException ex2 = new ClassNotFoundException(name + " : " + ex.getMessage());
        ex2.setStackTrace(ex.getStackTrace());
        throw ex2;
      }
    }
    catch (Throwable exc) { throw rethrow(exc); }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
