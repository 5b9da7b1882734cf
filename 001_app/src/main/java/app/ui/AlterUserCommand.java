/*
 * Updates one SYS.USERS row from a pre-parsed statement: the target user name, an optional value
 * handed to revokePrivilege, and then attribute/value pairs for PASSWORD, USERGROUP or NAME. The
 * row is found by its primary key and locked for the whole change, and the lock is released in
 * finally. DBA may alter other users and set USERGROUP. Any other user may touch only their own
 * row, and only when the optional value is present. For the DBA row itself nothing is written to
 * the table; a DBA password given here goes to AccessControl.saveKey.
 */
package app.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.TextUtil;

public class AlterUserCommand {

	public static void alterUser(DatabaseSession session, Iterator tokens)
	throws IOException {
		String dbaPass = null;
		TableWriter table = session.openTable("SYS.USERS");
		TableDef tableDef = table.getSchema();
		SqlToken theToken;

		theToken = (SqlToken)tokens.next();
		assert theToken.getCode() == 59;
		// The user name is upper-cased before it is used as the row key and in the permission
		// comparisons.
		String userName = theToken.toString().toUpperCase();

		String revokePrivilege = null;
		theToken = (SqlToken)tokens.next();
		// Codes 14 and 67 supply a value whose display string is revoked below, codes 61 and 82
		// supply none, and anything else is a StatementException.
		switch (theToken.getCode()) {
		case 14:
		case 67:
			revokePrivilege = TextUtil.toDisplayString(theToken.get());
			break;
		case 61:
		case 82:
			break;
		default:
			throw new StatementException();
		}
		// If the second token was not already code 82, the next one is expected to be; either way
		// the attribute lists follow.
		if (theToken.getCode() != 82) {
			theToken = (SqlToken)tokens.next();
			assert theToken.getCode() == 82;
		}

		assert tokens.hasNext();

		// The key holds only the user name in column 0, and its hash is cached before it is used
		// for both the lock and the lookup.
		KeyRecord key = new KeyRecord(tableDef.getPrimaryIndex().getColumns());
		key.setValue(0, userName);
		key.cacheHashCode();
		// The lock is held across the read and the final update and is released in finally,
		// including when a permission check throws.
		LockHandle util = table.lockRow(true, key);
		try {
			Record userRow = table.findRow(key);
			if (userRow == null) throw new KeyNotFoundException();
			// Edits go to newUserRow so that table.update can receive both the old and the new
			// versions.
			Record newUserRow = new Record(userRow);

			boolean dbaPrivileges = false;
			String privilege = session.getUserName();
			// Worked cases: DBA on user U1 sets dbaPrivileges; DBA on DBA without a revoke value
			// is denied; U1 on U1 with a revoke value passes; U1 on U2, or without a revoke value,
			// is denied.
			if (privilege.equals("DBA")) {
				if (userName.equals("DBA")) {
					if (revokePrivilege == null) throw new AccessDeniedException();
				} else {
					dbaPrivileges = true;
				}
			} else if (!privilege.equals(userName) || revokePrivilege == null) {
				throw new AccessDeniedException();
			}
			if (revokePrivilege != null) {
				session.revokePrivilege(userName, revokePrivilege);
			}
			while (tokens.hasNext()) {
				Iterator attributes = ((ArrayList)tokens.next()).iterator();

				theToken = (SqlToken)attributes.next();
				assert theToken.getCode() == 59;
				String attribute = theToken.toString();

				Object value = null;
				theToken = (SqlToken)attributes.next();
				switch (theToken.getCode()) {
				// Code 61 leaves value null, so the column is cleared; codes 14 and 67 supply the
				// new value.
				case 61:
					break;
				case 14:
				case 67:
					value = theToken.get();
					break;
				default:
					throw new StatementException();
				}
				if (attribute.equals("PASSWORD")) {
					// Clearing a password needs DBA and is never allowed for the DBA account
					// itself.
					if (value == null) {
						if (!privilege.equals("DBA")) throw new AccessDeniedException();
						if (userName.equals("DBA")) throw new AccessDeniedException();
					} else {
						// The plain DBA password is kept for saveKey before hashing; for stored
						// rows only the MD5 digest of a String value is written.
						if (privilege.equals("DBA") && userName.equals("DBA")) {
							dbaPass = (String)value;
						}
						if (value instanceof String) {
							value = AccessControl.digestMd5((String)value);
						}
					}
				} else if (attribute.equals("USERGROUP")) {
					// Only DBA acting on another user may set the group; it is upper-cased and
					// granted at once, before the row update at the end.
					if (!dbaPrivileges) throw new AccessDeniedException();
					if (value != null) value = ((String)value).toUpperCase();
					session.grantPrivilege(userName, (String)value);
				} else if (!attribute.equals("NAME")) {
					throw new StatementException();
				}
				newUserRow.assignValue(tableDef.columnIndexOf(attribute), value);
				assert !attributes.hasNext();
			}
			// For DBA altering itself, the row update and cache clear are skipped, and the only
			// persisted change is the saved key when a password was given.
			if (privilege.equals("DBA") && userName.equals("DBA")) {
				if (dbaPass != null) AccessControl.saveKey(dbaPass);
			} else {
				table.update(userRow, newUserRow);
				// The grant cache is cleared after the write because grantPrivilege or
				// revokePrivilege may have run above.
				session.clearGrantCache();
			}
		} finally {
			util.release();
		}
	}

}
