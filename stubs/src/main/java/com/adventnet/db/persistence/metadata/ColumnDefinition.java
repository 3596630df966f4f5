// Stand-in for outside code: the definition of one column, from a data dictionary.
package com.adventnet.db.persistence.metadata;

import java.util.Properties;

public class ColumnDefinition {
    private String tableName;
    private final String columnName;
    private final String dataType;
    private final int maxSize;
    private final boolean nullable;
    boolean key;
    private UniqueValueGeneration uniqueValueGeneration;
    private String handlerClass;
    private Properties handlerProperties;
    private Object defaultValue;

    /** Engine plumbing. dataType is BIGINT, INTEGER, CHAR, BOOLEAN or DOUBLE; maxSize is used for CHAR. */
    public ColumnDefinition(String tableName, String columnName, String dataType, int maxSize, boolean nullable) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.maxSize = maxSize;
        this.nullable = nullable;
    }

    public String getColumnName() {
        return columnName;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    /** Engine plumbing. */
    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    /** True when the column is part of the table's primary key. */
    public boolean isKey() {
        return key;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** Engine plumbing. */
    public String getDataType() {
        return dataType;
    }

    /** Engine plumbing. */
    public int getMaxSize() {
        return maxSize;
    }

    /** Engine plumbing: the dynamic value handler class named on the column, and the properties it reads. */
    public void setDynamicValueHandler(String handlerClass, Properties handlerProperties) {
        this.handlerClass = handlerClass;
        this.handlerProperties = handlerProperties;
    }

    /** Engine plumbing. */
    public String getDynamicValueHandler() {
        return handlerClass;
    }

    /** Engine plumbing. */
    public Properties getDynamicValueHandlerProperties() {
        return handlerProperties;
    }

    /** Engine plumbing: the value a new row starts with (null when the dictionary names none). */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** Engine plumbing. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
