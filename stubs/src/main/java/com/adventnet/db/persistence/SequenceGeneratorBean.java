// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The framework's own batches of generated values. The end of the last batch handed out for each
 * sequence name is kept in the table SeqGenState (module Persistence), on the calling thread's
 * connection, so it takes part in the caller's transaction.
 */
public class SequenceGeneratorBean {

	public SequenceGeneratorBean() {
	}

	/**
	 * Reserves the next batch of gen.getBatchSize() values of the sequence gen.getName() and
	 * returns {first value, last value}. The first batch of a sequence starts at 1; no batch goes
	 * past gen.getMaxValue().
	 */
	public Long[] getNextBatch(SequenceGenerator gen) throws DataAccessException {
		String name = gen.getName();
		long max = Long.parseLong(gen.getMaxValue().toString());
		long size = Math.max(1, gen.getBatchSize());
		try {
			Connection con = DataAccess.getConnection();
			Long end = null;
			try (PreparedStatement ps = con.prepareStatement("SELECT CURRENTBATCHEND FROM SeqGenState WHERE SEQNAME = ? FOR UPDATE")) {
				ps.setString(1, name);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						end = rs.getLong(1);
					}
				}
			}
			long start = end == null ? 1 : end + 1;
			if (end != null && end >= max) {
				throw new DataAccessException("Max value exceeded for sequence " + name);
			}
			long newEnd = max - start < size - 1 ? max : start + size - 1;
			store(con, name, newEnd);
			return new Long[] {start, newEnd};
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** Records val as the end of the current batch of seqName. */
	public void setBatchEnd(String seqName, Long val) throws DataAccessException {
		try {
			store(DataAccess.getConnection(), seqName, val);
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** Forgets the sequence seqName; the state is kept per name whatever its SQL type. */
	public void removeSequence(String seqName, String sqlType) throws DataAccessException {
		update("DELETE FROM SeqGenState WHERE SEQNAME = ?", seqName, null);
	}

	public void renameSequenceName(String oldName, String newName) throws DataAccessException {
		update("UPDATE SeqGenState SET SEQNAME = ? WHERE SEQNAME = ?", newName, oldName);
	}

	private static void store(Connection con, String name, long end) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("MERGE INTO SeqGenState (SEQNAME, CURRENTBATCHEND) KEY (SEQNAME) VALUES (?, ?)")) {
			ps.setString(1, name);
			ps.setLong(2, end);
			ps.executeUpdate();
		}
	}

	private static void update(String sql, String first, String second) throws DataAccessException {
		try (PreparedStatement ps = DataAccess.getConnection().prepareStatement(sql)) {
			ps.setString(1, first);
			if (second != null) {
				ps.setString(2, second);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}
}
