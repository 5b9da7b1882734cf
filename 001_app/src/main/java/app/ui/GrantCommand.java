/*
 * Grants privileges on one table to users by writing rows to SYS.TABGRANTS and SYS.COLGRANTS.
 * grant reads a token stream holding a privilege list, a table name and a grantee spec, and
 * requires the caller to be DBA. It then calls grantPrivilege for each privilege and user pair,
 * skipping DBA. A privilege is stored either as one table-level row or as one row per column.
 * Granting a whole table, or the last missing column, replaces the column rows with a table row
 * through revokeColumnGrants and insertTableGrant. checkUsersExist and listUsers are public and
 * are also used by RevokeCommand.
 */
package app.ui;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lib.util.XArray;

public class GrantCommand {
  public static void grant(DatabaseSession session, Iterator tokens) throws IOException {
    // Only the session user named DBA may grant; any other user gets AccessDeniedException before
    // any token is read.
    if (!session.getUserName().equals("DBA")) {
      throw new AccessDeniedException();
    }
    XArray privList;
    {
      // The first token is either an explicit privilege list or token code 2. Code 2 must be
      // followed by code 69 and is expanded into the four one-element items below. Each item is a
      // one- or two-element XArray: a privilege token plus an optional column list.
      Object privID = tokens.next();
      if (privID instanceof XArray) {
        privList = (XArray)privID;
      }
      else if (((SqlToken)privID).getCode() == 2) {
        if (((SqlToken)tokens.next()).getCode() != 69) {
          throw new StatementException();
        }
        // Creo una lista con todos los privilegios posible
        privList = new XArray();

        {
          XArray item;
          privList.add(item = new XArray());
          item.add(SqlToken.forCode(45));
        }
        {
          XArray item;
          privList.add(item = new XArray());
          item.add(SqlToken.forCode(80));
        }
        {
          XArray item;
          privList.add(item = new XArray());
          item.add(SqlToken.forCode(96));
        }

        {
          XArray item;
          privList.add(item = new XArray());
          item.add(SqlToken.forCode(28));
        }
      }
      else {
        throw new StatementException();
      }
    }
    // After the privileges come exactly two tokens, the table name and the grantee spec; any
    // further token is rejected with StatementException.
    String tableName = (((SqlToken)tokens.next()).toString());
    Object userID = tokens.next();
    if (tokens.hasNext() == true) {
      throw new StatementException();
    }
    LinkedList users;
    // An explicit grantee list is checked against SYS.USERS, so an unknown name fails before
    // anything is written. Token code 71 instead selects every user row that is not DBA and has no
    // USERGROUP.
    if (userID instanceof XArray) {
      users = new LinkedList();
      Iterator iterator = ((XArray)userID).iterator();
      while (iterator.hasNext() == true) {
        String userName = iterator.next().toString();
        users.add(userName);
      }
      checkUsersExist(session, users);
    }
    else if (((SqlToken)userID).getCode() == 71) {
      users = listUsers(session, false);
    }
    else {
      throw new StatementException();
    }
    Iterator iterator = privList.iterator();
    while (iterator.hasNext() == true) {
      int priv;
      XArray item = (XArray)iterator.next();
      XArray columnList;
      // The item size decides the scope: one element grants on the whole table, and two elements
      // carry a column list as the second element.
      switch (item.size()) {
        case 1:
          columnList = null;
          break;

        case 2:
          columnList = (XArray)item.get(1);
          break;

        default:
          throw new StatementException();
      }
      // Privilege codes map to stored letters: 28 to 'D', 45 to 'I', 80 to 'S' and 96 to 'U'. 'D'
      // and 'I' reject a column list; 'S' and 'U' may be table-level or column-level.
      switch (((SqlToken)item.get(0)).getCode()) {
        case 28:
          priv = 'D';
          if (columnList != null) {
            throw new StatementException();
          }
          break;

        case 45:
          priv = 'I';
          if (columnList != null) {
            throw new StatementException();
          }
          break;

        case 80:
          priv = 'S';
          break;

        case 96:
          priv = 'U';
          break;

        default:
          throw new StatementException();
     }
      // The table definition supplies the creator and alias that form parts three and four of
      // every grant key.
      TableDef table = session.getTableDefinition(tableName);
      Iterator iterator2 = users.iterator();
      while (iterator2.hasNext() == true) {
        String userName = (String)iterator2.next();
        // DBA is skipped as a grantee even when named explicitly in the list.
        if (userName.equals("DBA") == false) {
          grantPrivilege(session, userName, (char)priv, table, columnList);
        }
      }
    }
    // The cache is cleared once, after every privilege item and user has been processed.
    session.clearGrantCache();
  }

  /**
   * Looks up each name as the first primary-key part of SYS.USERS and throws StatementException
   * naming the first user with no row; an empty list passes. One KeyRecord is reused, and only its
   * first part is reset for each name.
   */
  public static void checkUsersExist(DatabaseSession session, List users) {
    TableWriter connection = session.openTable("SYS.USERS");
    TableDef def = connection.getSchema();
    KeyDefinition definition = def.getPrimaryIndex().getColumns();
    KeyRecord key = new KeyRecord(definition);
    Iterator iterator = users.iterator();
    while (iterator.hasNext() == true) {
      String userName = (String)iterator.next();
      Record record;
      key.setValue(0, userName);
      record = connection.getRowByKey(key);
      if (record == null) {
        throw new StatementException("El usuario '" + userName + "' no existe");
      }
    }
  }

  /**
   * Scans every row of SYS.USERS and returns the LOGIN values other than DBA. With includeGroups
   * false, rows whose USERGROUP is non-null are left out; with true, every such row is kept.
   */
  public static LinkedList listUsers(DatabaseSession session, boolean includeGroups) {
    LinkedList result = new LinkedList();
    TableWriter connection = session.openTable("SYS.USERS");
    TableDef def = connection.getSchema();
    int index = def.columnIndexOf("LOGIN");
    int groupIndex = def.columnIndexOf("USERGROUP");
    BatchCounter batchCounter = connection.newScanner();
    // The scanner is fetched once before the loop and advanced at the end of each pass; getRow
    // reads the row at the current count.
    batchCounter.fetchCount();
    while (batchCounter.hasCount() == true) {
      Record record = connection.getRow(batchCounter.getCount());
      String userName = (String)record.getValue(index);
      if (userName.equals("DBA") == false &&
            (includeGroups == true || record.getValue(groupIndex) == null)) {
        result.add(userName);
      }
      batchCounter.advance();
    }
    return result;
  }

  /**
   * Records one privilege letter for one user on one table. Both grant tables key rows by login,
   * letter, creator and alias, and SYS.COLGRANTS adds the column name as a fifth key part.
   */
  private static void grantPrivilege(DatabaseSession session, String userName, char priv, TableDef table, XArray columnList) throws IOException {
    TableWriter tabGrants = session.openTable("SYS.TABGRANTS");
    TableWriter colGrants = session.openTable("SYS.COLGRANTS");
    TableDef tableSpec = tabGrants.getSchema();
    TableDef columnSpec = colGrants.getSchema();

    KeyDefinition tableKeyDef = tableSpec.getPrimaryIndex().getColumns();
    KeyDefinition columnKeyDef = columnSpec.getPrimaryIndex().getColumns();

    KeyRecord tableKey = new KeyRecord(tableKeyDef);
    KeyRecord columnKey = new KeyRecord(columnKeyDef);

    tableKey.setValue(0, userName);
    tableKey.setValue(1, new Character(priv));
    tableKey.setValue(2, table.getCreator());
    tableKey.setValue(3, table.getAlias());

    // An existing table-level grant already covers every column, so neither a table row nor column
    // rows are added.
    if (tabGrants.getRowByKey(tableKey) != null) {
      // Already granted
      return;
    }

    // A table-level grant first removes this user's column rows for the same letter and table, so
    // the user does not hold both forms at once.
    if (columnList == null) {
      revokeColumnGrants(session, userName, priv, table);
      insertTableGrant(session, userName, priv, table);
    }
    else {
      int loginCol = columnSpec.columnIndexOf("LOGIN");
      int typeCol = columnSpec.columnIndexOf("TYPE");
      int locatorCol = columnSpec.columnIndexOf("CREATOR");
      int tableCol = columnSpec.columnIndexOf("TBNAME");
      int columnCol = columnSpec.columnIndexOf("COLNAME");

      columnKey.setValue(0, userName);
      columnKey.setValue(1, new Character(priv));
      columnKey.setValue(2, table.getCreator());
      columnKey.setValue(3, table.getAlias());
      // Only columns without an existing row are inserted, so repeating a column grant adds no
      // duplicate row.
      for (int nx = 0; nx < columnList.size(); ++nx) {
        String columnName = columnList.get(nx).toString();
        columnKey.setValue(4, columnName);
        if (colGrants.getRowByKey(columnKey) == null) {
          Record rec = new Record(columnSpec);
          rec.assignValue(loginCol, userName);
          rec.assignValue(typeCol, new Character(priv));
          rec.assignValue(locatorCol, table.getCreator());
          rec.assignValue(tableCol, table.getAlias());
          rec.assignValue(columnCol, columnName);
          colGrants.insert(rec);
        }
      }

      // Check if all columns in this table are granted to this user
      DirectedCursor cursor = colGrants.newPrimaryCursor();
      // With a null fifth part, the scan starts at this user, letter and table, and the loop
      // counts rows until sameKeyPrefix over four parts fails.
      columnKey.setValue(4, null);
      int matchCount = 0;
      cursor.seekNeighbor(columnKey, true);
      while (cursor.isPositioned() == true) {
        KeyRecord row = cursor.getCurrent();
        if (row.sameKeyPrefix(columnKey, 4) == false) {
          break;
        }
        ++matchCount;
        cursor.moveNext();
      }
      // Example: on a three-column table where the user holds column grants on A and B, granting C
      // makes matchCount 3, so the three column rows are replaced by one table grant.
      if (matchCount == table.getColumnCount()) {
        // Migrate to grant to the table.
        revokeColumnGrants(session, userName, priv, table);
        insertTableGrant(session, userName, priv, table);
      }
    }
  }

  /**
   * Deletes every SYS.COLGRANTS row for this user, letter, creator and alias. It walks the primary
   * cursor from the key with a null column name until the four-part prefix changes, and re-reads
   * each key as a Record before deleting it.
   */
  private static void revokeColumnGrants(DatabaseSession session, String userName, char priv, TableDef table) throws IOException {
    TableWriter connection = session.openTable("SYS.COLGRANTS");
    TableDef spec = connection.getSchema();
    KeyDefinition keyDef = spec.getPrimaryIndex().getColumns();
    KeyRecord key = new KeyRecord(keyDef);
    key.setValue(0, userName);
    key.setValue(1, new Character(priv));
    key.setValue(2, table.getCreator());
    key.setValue(3, table.getAlias());
    key.setValue(4, null);
    DirectedCursor cursor = connection.newPrimaryCursor();
    cursor.seekNeighbor(key, true);
    while (cursor.isPositioned() == true) {
      KeyRecord rowKey = cursor.getCurrent();
      if (rowKey.sameKeyPrefix(key, 4) == false) {
        break;
      }
      Record rec = connection.getRowByKey(rowKey);
      if (rec != null) {
        connection.delete(rec);
      }
      cursor.moveNext();
    }
  }

  /**
   * Inserts one SYS.TABGRANTS row with LOGIN, TYPE, CREATOR and TBNAME taken from the arguments.
   * grantPrivilege calls it only after finding no table row for that key.
   */
  private static void insertTableGrant(DatabaseSession session, String userName, char priv, TableDef table) throws IOException {
    TableWriter connection = session.openTable("SYS.TABGRANTS");
    TableDef spec = connection.getSchema();
    int loginCol = spec.columnIndexOf("LOGIN");
    int typeCol = spec.columnIndexOf("TYPE");
    int locatorCol = spec.columnIndexOf("CREATOR");
    int tableCol = spec.columnIndexOf("TBNAME");
    Record rec = new Record(spec);
    rec.assignValue(loginCol, userName);
    rec.assignValue(typeCol, new Character(priv));
    rec.assignValue(locatorCol, table.getCreator());
    rec.assignValue(tableCol, table.getAlias());
    connection.insert(rec);
  }
}
