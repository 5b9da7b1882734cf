/*
 * Applies a setting statement read from tokens: an optional name (code 59) or code 57, then code
 * 43, then 33 for on or 83 for off, then 56. Exclusive sessions ignore it. A named setting flushes
 * pending work and pushes the opened cursor onto undo; otherwise the session's temp scope flag is
 * set.
 */
package app.ui;

import java.io.IOException;
import java.util.Iterator;

public class SetCommand {
  public static void applySetting(DatabaseSession session, Iterator tokens) throws IOException {
    String cursorName;

    {
      SqlToken tk = (SqlToken)tokens.next();
      if (tk.getCode() == 59) {
        cursorName = tk.toString();
      }
      else {
        assert tk.getCode() == 57;
        cursorName = null;
      }
    }

    boolean enableFlag;

    {
      // Any token other than the expected codes throws AssertionError rather than
      // StatementException.
      SqlToken tk = (SqlToken)tokens.next();
      if (tk.getCode() != 43) {
        throw new AssertionError();
      }
    }
    {
      SqlToken tk = (SqlToken)tokens.next();
      switch (tk.getCode()) {
        case 33:
          enableFlag = true;
          break;

        case 83:
          enableFlag = false;
          break;

        default:
          throw new AssertionError();
      }
    }

    {
      SqlToken tk = (SqlToken)tokens.next();
      if (tk.getCode() != 56) {
        throw new AssertionError();
      }
    }

    if (session.isExclusive() == true) {
      // Nada para hacer.
    }
    else if (cursorName != null) {
      session.flushPending();
      applyNamedSetting(session, cursorName, enableFlag);
    }
    else {
      session.setTempScope(enableFlag);
    }
  }

  private static void applyNamedSetting(DatabaseSession session, String cursorName, boolean enableFlag) {
    session.pushUndo(session.openCursor(cursorName, enableFlag));
  }
}
