/*
 * Removes privileges on one table from users, using the same token layout, privilege codes and
 * grant keys as GrantCommand. revoke requires the caller to be DBA, builds the privilege list and
 * resolves the grantees. It then calls revokePrivilege for each privilege and non-DBA user before
 * clearing the grant cache. Unlike granting, an explicit grantee list is expanded through
 * SYS.USERS group membership, and the code 71 form keeps group rows. Revoking columns from a
 * table-level grant first splits that grant into one row per column.
 */
package app.ui;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.ValueEquality;
import lib.util.XArray;

public class RevokeCommand {
  public static void revoke(DatabaseSession session, Iterator tokens) throws IOException {
    if (session.getUserName().equals("DBA") == false) {
      throw new AccessDeniedException();
    }
    XArray privList;
    {
      Object privID = tokens.next();
      if (privID instanceof XArray) {
        privList = (XArray)privID;
      }
      else if (((SqlToken)privID).getCode() == 2) {
        if (((SqlToken)tokens.next()).getCode() != 69) {
          throw new StatementException();
        }
        // Creo una lista con todos los privilegios posible
        privList = new XArray(4);
        
        {
          XArray item;
          privList.add(item = new XArray(1));
          item.add(SqlToken.forCode(45));
        }
        {
          XArray item;
          privList.add(item = new XArray(1));
          item.add(SqlToken.forCode(80));
        }
        {
          XArray item;
          privList.add(item = new XArray(1));
          item.add(SqlToken.forCode(96));
        }
        {
          XArray item;
          privList.add(item = new XArray(1));
          item.add(SqlToken.forCode(28));
        }
      }
      else {
        throw new StatementException();
      }
    }
    String tableName = (((SqlToken)tokens.next()).toString());
    Object userID = tokens.next();
    if (tokens.hasNext() == true) {
      throw new StatementException();
    }
    LinkedList users;
    if (userID instanceof XArray) {
      users = new LinkedList();
      Iterator iterator = ((XArray)userID).iterator();
      while (iterator.hasNext() == true) {
        String userName = iterator.next().toString();
        users.add(userName);
      }
      // The names are checked first; expandGrantees then adds every member reachable through
      // groups.
      GrantCommand.checkUsersExist(session, users);
      expandGrantees(session, users);
    }
    else if (((SqlToken)userID).getCode() == 71) {
      // listUsers with true returns group rows as well as plain users.
      users = GrantCommand.listUsers(session, true);
    }
    else {
      throw new StatementException();
    }
    Iterator iterator = privList.iterator();
    while (iterator.hasNext() == true) {
      XArray item = (XArray)iterator.next();
      int priv;
      XArray columnList;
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
      // The table is resolved with findDefinition, once per privilege item.
      TableDef table = session.findDefinition(tableName);
      Iterator iterator2 = users.iterator();
      while (iterator2.hasNext() == true) {
        String userName = (String)iterator2.next();
        if (userName.equals("DBA") == false) {
          revokePrivilege(session, userName, (char)priv, table, columnList);
        }
      }
    }
    session.clearGrantCache();
  }

  /**
   * Walks the (USERGROUP, LOGIN) index breadth-first: each name taken from the queue is treated as
   * a group, and every LOGIN whose USERGROUP equals it is queued once. userSet stops repeats, so
   * membership cycles end. The list is finally refilled from the whole set, in HashSet order.
   * Example: revoking from G with members a and b yields G, a and b.
   */
  private static void expandGrantees(DatabaseSession session, LinkedList users) {
    HashSet userSet = new HashSet(users);
    TableWriter usersTable = session.openTable("SYS.USERS");
    DirectedCursor cursor = usersTable.newIndexCursor(usersTable.getSchema().findIndex("USERGROUP,LOGIN"));
    while (users.size() > 0) {
      String userName = (String)users.removeFirst();
      // Tengo que posicionarme en todos los usuarios del grupo...
      KeyRecord key = cursor.createKey();
      key.setValue(0, userName);
      key.setValue(1, null);
      cursor.seekNeighbor(key, true);
      while (cursor.isPositioned() == true) {
        KeyRecord rowKey = cursor.getCurrent();
        if (ValueEquality.equalValues(rowKey.getValue(0), userName) == false) {
          // Termino el bloque del grupo.
          break;
        }
        String groupOf = (String)rowKey.getValue(1);
        if (userSet.add(groupOf) == true) {
          // Recursión con los miembros del grupo.
          users.add(groupOf);
        }
        cursor.moveNext();
      }
    }
    if (users.size() > 0) {
      throw new AssertionError();
    }
    users.addAll(userSet);
  }

  /**
   * Both key records share the four-part prefix of user, letter, creator and alias; the column key
   * adds the column name as its fifth part.
   */
  private static void revokePrivilege(DatabaseSession session, String userName, char priv, TableDef table, XArray columnList) throws IOException {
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
    columnKey.setValue(0, userName);
    columnKey.setValue(1, new Character(priv));
    columnKey.setValue(2, table.getCreator());
    columnKey.setValue(3, table.getAlias());

    // Without a column list, the table row and the row for each of the table's columns are deleted
    // when present.
    if (columnList == null) {
      // Borra todo!
      Record row = tabGrants.getRowByKey(tableKey);
      if (row != null) {
        tabGrants.delete(row);
      }
      for (int nx = 0; nx < table.getColumnCount(); ++nx) {
        columnKey.setValue(4, table.getColumn(nx).getName());
        row = colGrants.getRowByKey(columnKey);
        if (row != null) {
          colGrants.delete(row);
        }
      }
    }
    else {
      Record row = tabGrants.getRowByKey(tableKey);
      // Example: with a table grant on a table with columns A, B and C, revoking B removes the
      // table row and inserts column rows for A, B and C. The loop below then deletes B, leaving A
      // and C.
      if (row != null) {
        // Borro el grant de tabla
        tabGrants.delete(row);
        // Y lo pongo en la columna para las columnas que no queremos borrar.
        int loginCol = columnSpec.columnIndexOf("LOGIN");
        int typeCol = columnSpec.columnIndexOf("TYPE");
        int locatorCol = columnSpec.columnIndexOf("CREATOR");
        int tableCol = columnSpec.columnIndexOf("TBNAME");
        int columnCol = columnSpec.columnIndexOf("COLNAME");

        Record rec = new Record(columnSpec);
        rec.assignValue(loginCol, userName);
        rec.assignValue(typeCol, new Character(priv));
        rec.assignValue(locatorCol, table.getCreator());
        rec.assignValue(tableCol, table.getAlias());

        for (int nx = 0; nx < table.getColumnCount(); ++nx) {
          rec.assignValue(columnCol, table.getColumn(nx).getName());
          colGrants.insert(rec);
        }
      }
      // Listed columns with no grant row are skipped without error.
      Iterator iterator = columnList.iterator();
      while (iterator.hasNext() == true) {
        String colName = iterator.next().toString();
        columnKey.setValue(4, colName);
        row = colGrants.getRowByKey(columnKey);
        if (row != null) {
          colGrants.delete(row);
        }
      }
    }
  }
}
