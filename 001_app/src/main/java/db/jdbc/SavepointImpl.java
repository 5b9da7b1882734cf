/*
 * Holds a savepoint's numeric id and name exactly as passed to the constructor; nothing here
 * changes them afterwards.
 */
package db.jdbc;

import java.sql.Savepoint;

public class SavepointImpl implements Savepoint {
	private int savepointId;
	private String savepointName;

	public SavepointImpl(int savepointId, String savepointName) {
		this.savepointId = savepointId;
		this.savepointName = savepointName;
	}

	public int getSavepointId() {
		return savepointId;
	}

	public String getSavepointName() {
		return savepointName;
	}
}
