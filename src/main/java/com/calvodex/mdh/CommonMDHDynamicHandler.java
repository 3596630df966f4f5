/*
 * Resolves a foreign-key column's value from an XML attribute while data is being loaded. When a
 * helpdesk is being created or a migration is running, and the referred table is an MDH table,
 * getColumnValue queries the referred table with a Criteria built from the handler properties and
 * returns the referred column of the first matching row. In every other case it defers to the
 * parent handler. getIntValueForComparator turns the configured comparator name into the integer
 * code that the Criteria constructor takes.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.Properties;

/**
 * The CommonMDHDynamicHandler is used to handle the Foreign Key mapping in the 
 * reference column
 */

public class CommonMDHDynamicHandler extends SQLDynamicValueHandler {

	/**
	 * The field is static, so each construction overwrites the flag for every instance with the
	 * current migration state.
	 */
	private static boolean isMigrationOperation = false;

	public CommonMDHDynamicHandler(){
		isMigrationOperation = MDHSettings.getInstance().isMigrationOperationInvoked();
	}

	@Override
	public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String xmlAttribute) throws DynamicValueHandlingException {
		try {
			// It will return if there is no Dynamic Handler defined for the Column.
			if(configuredDHVP == null) {
				return null;
			}
			String masterTableName = configuredDHVP.getProperty("referred-table");
			// During migration or helpdesk creation, ServiceMetaTable's TABLE_ID is looked up as
			// tableName_helpdeskId.
			if((MDHSettings.getInstance().isHelpDeskCreationInProcess() || isMigrationOperation) && MDHSettings.getInstance().isMDHTable(masterTableName)) {
				if("ServiceMetaTable".equals(tableName) && "TABLE_ID".equals(columnName)) {
					if (isMigrationOperation) {
						// Example: the attribute "Incident" during a migration for helpdesk 5
						// becomes "Incident_5".
						xmlAttribute= xmlAttribute+"_"+MDHThreadLocal.getHelpdesk();
					} else {
						xmlAttribute = xmlAttribute+"_"+MDHSettings.getInstance().getNewHelpDeskId();
					}
				}
				String masterColumnName = configuredDHVP.getProperty("referred-column");
				String comparator = configuredDHVP.getProperty("criteria-comparator");
				if(comparator == null || comparator.isEmpty()){
					throw new DynamicValueHandlingException("Comparator not configured, unable to generate Dynamic values for " + columnName +" in table " +tableName );
				}
				String criteriaColumn = configuredDHVP.getProperty("criteria-column"); 
				// Selects rows of the referred table whose criteria-column compares with the
				// (possibly suffixed) attribute under the configured comparator.
				Criteria cri = new Criteria(Column.getColumn(masterTableName, criteriaColumn), xmlAttribute, getIntValueForComparator(comparator),false);
				DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(masterTableName, cri);
				// No matching row yields null rather than an error; the referred column must hold
				// a Long or the cast throws.
				if(dObj.containsTable(masterTableName)){
					return (Long)dObj.getFirstRow(masterTableName).get(masterColumnName);
				}else{
					return null;
				}
			} else {
				return super.getColumnValue(tableName, columnName, configuredDHVP, xmlAttribute);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including the missing-comparator one, is rethrown with this one
			// message; the details appear only in the printed stack trace.
			throw new DynamicValueHandlingException("Error occured while Loading the patterns");
		}
	}
	private int getIntValueForComparator(String comparator){
		// Matching ignores case, and any name not listed falls through to 0, the same code as
		// EQUAL.
		comparator = comparator.toUpperCase();
		if(comparator.equals("EQUAL")){
			return 0;
		}else if(comparator.equals("NOT_EQUAL")){
			return 1;
		}else if(comparator.equals("LIKE")){
			return 2;
		}else if(comparator.equals("NOT_LIKE")){
			return 3;
		}else if(comparator.equals("GREATER_EQUAL")){
			return 4;
		}else if(comparator.equals("GREATER_THAN")){
			return 5;
		}else if(comparator.equals("LESS_EQUAL")){
			return 6;
		}else if(comparator.equals("LESS_THAN")){
			return 7;
		}else if(comparator.equals("IN")){
			return 8;
		}else if(comparator.equals("NOT_IN")){
			return 9;
		}
		return 0;
	}
}
