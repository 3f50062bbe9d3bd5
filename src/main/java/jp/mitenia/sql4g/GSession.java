/*
 * An H2 session that ties transaction ends to SQL4G's reconnect logic. reconnectModified(false)
 * runs after an explicit COMMIT statement, and after a full or savepoint rollback while the
 * database reports a pending reconnect change. isReconnectNeeded asks the database whether a
 * reconnect is needed. For writes it keeps polling until beforeWriting allows writing, and fails
 * once 15 seconds have passed.
 */
package jp.mitenia.sql4g;

import org.h2.command.Command;
import org.h2.command.Prepared;
import org.h2.engine.ConnectionInfo;
import org.h2.engine.Database;
import org.h2.engine.Session;
import org.h2.engine.User;
import org.h2.message.DbException;

public class GSession extends Session {
	private ConnectionInfo cibackup;

	public GSession(Database database, User user, int id) {
		super(database, user, id);
	}

	public void setConnectionInfo(ConnectionInfo ci) {
		cibackup = ci;
		super.setConnectionInfo(ci);
	}

	public Prepared prepare(String sql, boolean rightsChecked) {
		return super.prepare(sql, rightsChecked);
	}

	public Command prepareLocal(String sql) {
		return super.prepareLocal(sql);
	}

	public void commit(boolean ddl) {

		// The text is captured before super.commit. Only a command whose text equals "COMMIT"
		// exactly, case included, triggers the reconnect.
		String cmd = getCurrentCommand() != null ? getCurrentCommand().toString()
				: "[null]";

		boolean isCommitCommand = cmd.equals("COMMIT");

		super.commit(ddl);

		if (isCommitCommand) {
			((SQL4G) getDatabase()).reconnectModified(false);
		}
	}

	static long PENDING_COMMIT_TIMEOUT = 10 * 1000L; // 10 sec

	public void rollback() {
		super.rollback();

		// The reconnect runs only when SQL4G reports a pending change.
		if (((SQL4G) getDatabase()).isReconnectChangePending()) {
			((SQL4G) getDatabase()).reconnectModified(false);
		}
	}

	public void rollbackTo(int savepointId, boolean trimToSize) {
		super.rollbackTo(savepointId, trimToSize);

		if (((SQL4G) getDatabase()).isReconnectChangePending())
			((SQL4G) getDatabase()).reconnectModified(false);
	}

	private boolean changingAutoCommit = false;

	public boolean isChangingAutoCommit() {
		return changingAutoCommit;
	}

	public void setChangingAutoCommit(boolean changingAutoCommit) {
		this.changingAutoCommit = changingAutoCommit;
	}

	static final long DEADLINE_INTERVAL = 15 * 1000L;

	public boolean isReconnectNeeded(boolean write) {
		// While auto-commit is being switched, the check is skipped and no reconnect is reported.
		if (isChangingAutoCommit()) {
			return false;
		}

		// The deadline is counted once, on entry, so the whole wait is bounded at 15 seconds.
		long deadline = System.currentTimeMillis() + DEADLINE_INTERVAL;

		while (true) {
			boolean reconnect = ((SQL4G) getDatabase()).isReconnectNeeded(write);

			if (reconnect)
				return true;
			else if (!write) // 読み込み処理なのでここでreturn
				return false;

			// When beforeWriting returns false, the loop asks again whether a reconnect is needed
			// before the next try.
			if (getDatabase().beforeWriting())
				// good to write
				return false;

			// After the deadline an unchecked DbException is thrown.
			if (System.currentTimeMillis() > deadline)
				throw DbException.convert(new Exception("DeadlineExceeded on beforeWriting"));
		}
	}
}
