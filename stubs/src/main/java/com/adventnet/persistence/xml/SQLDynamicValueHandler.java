// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.xml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Dynamic value handler of a column in a data dictionary (handler="class"): turns the value
 * written in a data file into the value of the referred row. Properties, from the dictionary:
 * referred-table, referred-column, criteria-column, criteria-comparator (a comparator code, or
 * its name such as EQUAL).
 */
public class SQLDynamicValueHandler {

	private static final List<String> COMPARATORS = Arrays.asList("EQUAL", "NOT_EQUAL", "LIKE", "NOT_LIKE",
			"GREATER_EQUAL", "GREATER_THAN", "LESS_EQUAL", "LESS_THAN", "IN", "NOT_IN");

	public SQLDynamicValueHandler() {
	}

	/**
	 * The referred-column value of the first referred-table row whose criteria-column matches
	 * value (case-insensitively), or null when no row matches.
	 */
	public Object getColumnValue(String tableName, String columnName, Properties properties, String value)
			throws DynamicValueHandlingException {
		if (properties == null) {
			return null;
		}
		String table = properties.getProperty("referred-table");
		String column = properties.getProperty("referred-column");
		String criteriaColumn = properties.getProperty("criteria-column");
		if (table == null || column == null || criteriaColumn == null) {
			throw new DynamicValueHandlingException("Dynamic value handler of " + tableName + "." + columnName + " is not configured");
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn(table, criteriaColumn), value,
					comparator(properties.getProperty("criteria-comparator")), false);
			DataObject rows = PersistenceUtil.getPurePersistenceLite().get(table, criteria);
			Row row = rows.getFirstRow(table);
			return row == null ? null : row.get(column);
		} catch (Exception e) {
			DynamicValueHandlingException ex = new DynamicValueHandlingException("Cannot find the value of " + tableName + "." + columnName + " for '" + value + "': " + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	private static int comparator(String comparator) {
		if (comparator == null || comparator.trim().length() == 0) {
			return 0;
		}
		comparator = comparator.trim();
		if (Character.isDigit(comparator.charAt(0))) {
			return Integer.parseInt(comparator);
		}
		int code = COMPARATORS.indexOf(comparator.toUpperCase());
		return code < 0 ? 0 : code;
	}
}
