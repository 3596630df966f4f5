/*
 * Defines how custom fields map to storage and APIs: CustomDataType ties each data kind to a
 * database type and a UDF_ column prefix, and CustomFieldType ties each user-facing field kind to
 * a data type, length limit, API name and selectability. CustomFieldType derives its API type and
 * report class from its display name at construction, and both enums can be looked up from
 * strings.
 */
package com.calvodex.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomModuleConstants {
	
	//SyncUDF
	public static final String SYNC_UDF = "Sync";
	
	// Tabular View
	public static final String TABULAR_REPORTS = "Tabular Reports";
	
	//CustomField
	public static final Pattern UDF_PATTERN = Pattern.compile("UDF_(CHAR|LONG|DOUBLE|DATE|BOOLEAN)(\\d+)");
			
	public enum CustomDataType {
		ID("BIGINT"),CHAR("CHAR"),LONG("BIGINT"),DOUBLE("DOUBLE"),DATE("BIGINT"),BOOLEAN("BOOLEAN"),REF_ENT("BIGINT");
		private final String dbDataType;
		private final String columnName;

		CustomDataType(String dbDataType) {
			this.dbDataType = dbDataType;
			// The column prefix comes from the constant name, e.g. DATE gives "UDF_DATE".
			this.columnName = "UDF_" + this.name();
		}

		public String getDBDataType() {
			return dbDataType;
		}

		public String getColumnName() {
			return columnName;
		}

		/**
		 * valueOf throws IllegalArgumentException for an unknown name.
		 */
		public static CustomDataType getByName(String dataTypeStr) {
			return CustomDataType.valueOf(dataTypeStr);
		}

		/**
		 * The whole name must match: "UDF_LONG12" gives LONG, while "UDF_ID3" or "udf_long12"
		 * gives null.
		 */
		public static CustomDataType getByColumnName(String colmnName) {
			Matcher matcher = UDF_PATTERN.matcher(colmnName);
			if (matcher.matches()) {
				return CustomDataType.getByName(matcher.group(1));
			}
			return null;
		}
	}

	public enum CustomFieldType {
		//NAME,CUSTOM_DATA_TYPE,MAX_LENGTH,API_NAME,SELECTABLE
		IDENTIFIER("Identifier",CustomDataType.ID,19,"udf_id",false),
		SINGLE_LINE("Single Line",CustomDataType.CHAR,250,"udf_sline",false),
		MULTI_LINE("Multi Line",CustomDataType.CHAR,4000,"udf_mline",false),
		PICK_LIST("Pick List",CustomDataType.CHAR,250,"udf_pick",true),
		MULTI_SELECT("MultiSelect",CustomDataType.CHAR,250,"udf_multiselect",true),
		/**
		 * Radio and CheckBox reuse the API names of Pick List and MultiSelect.
		 */
		RADIO("Radio",CustomDataType.CHAR,250,"udf_pick",true),
		CHECK_BOX("CheckBox",CustomDataType.CHAR,250,"udf_multiselect",true),
		DATE_TIME("Date/Time",CustomDataType.DATE,19,"udf_date",false),
		NUMERIC("Numeric",CustomDataType.LONG,19,"udf_long",false),
		DECIMAL("Decimal",CustomDataType.DOUBLE,-1,"udf_decimal",false),
		COST("Cost",CustomDataType.DOUBLE,-1,"udf_cost",false),
		BOOLEAN("Boolean",CustomDataType.BOOLEAN,-1,"udf_boolean",false),
		REF_ENTITY("Refer Entity",CustomDataType.REF_ENT,-1,"udf_refent",false);
		private final String name;
		private final CustomDataType dataType;
		private final int maxLength;
		private final boolean selectable;
		private final String apiName;
		private final String apiType;
		private final String reportDataType;

		CustomFieldType(String name, CustomDataType dataType, int maxLength, String apiName, boolean selectable) {
			this.name = name;
			this.dataType = dataType;
			this.maxLength = maxLength;
			this.apiName = apiName;
			this.selectable = selectable;
			// Both derived values are computed from the display name, so changing a display name
			// can change them.
			this.apiType = getApiFieldType(this.name);
			this.reportDataType = getReportDataTypeId(this.name);
		}

		public String getDBDataType() {
			return dataType.getDBDataType();
		}

		public String getFieldName() {
			return name;
		}

		public int getMaxLength() {
			return maxLength;
		}

		public String getColumnName() {
			return dataType.getColumnName();
		}

		public String getApiName() {
			return apiName;
		}

		/**
		 * Matching is on the display name, not the constant name. Any input containing "Field"
		 * loses its last five characters, so "Pick List Field" becomes "Pick List"; an unmatched
		 * string throws IllegalArgumentException.
		 */
		public static CustomFieldType getFieldType(String fieldTypeStr) {
			if (fieldTypeStr.contains("Field")) {
				fieldTypeStr = fieldTypeStr.substring(0, fieldTypeStr.length() - 5).trim();
			}
			for (CustomFieldType fieldType : CustomFieldType.values()) {
				if (fieldType.name.equals(fieldTypeStr)) {
					return fieldType;
				}
			}
			throw new IllegalArgumentException("No Enum const for udf type str : " + fieldTypeStr);
		}

		public boolean isSelectable() {
			return selectable;
		}

		public String getApiType() {
			return apiType;
		}

		public String getReportDataType() {
			return reportDataType;
		}

		/**
		 * Checks run in order and the first hit wins; "Refer Entity" gives null, and names not
		 * listed, such as "Pick List" or "Multi Line", stay "string".
		 */
		private static String getApiFieldType(String name) {
			String type = "string";
			if (name.contains("Numeric") || "Identifier".equals(name)) {
				type = "long";
			} else if (name.contains("Decimal") || "Cost".equals(name)) {
				type = "double";
			} else if (name.contains("Date/Time")) {
				type = "datetime";
			} else if ("MultiSelect".equals(name) || "CheckBox".equals(name)) {
				type = "multi_select";
			} else if ("Boolean".equals(name)) {
				type = "boolean";
			} else if ("Refer Entity".equals(name)) {
				type = null;
			}
			return type;
		}
		
		/**
		 * Unlike the API type, "Refer Entity" maps to java.lang.Long here; MultiSelect and
		 * CheckBox fall through to java.lang.String.
		 */
		private static String getReportDataTypeId(String name) {
			String type = "java.lang.String";
			if (name.contains("Numeric") || "Identifier".equals(name) || "Refer Entity".equals(name)) {
				type = "java.lang.Long";
			} else if (name.contains("Date/Time")) {
				type = "java.util.Date";
			} else if (name.contains("Decimal") || "Cost".equals(name)) {
				type = "java.lang.Double";
			} else if ("Boolean".equals(name)) {
				type = "java.lang.Boolean";
			}
			return type;
		}
	}
}
