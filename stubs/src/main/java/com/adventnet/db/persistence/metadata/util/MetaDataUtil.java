// Stand-in for outside code: the registry of the table definitions of every loaded module.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MetaDataUtil {
    private static final Map<String, TableDefinition> TABLES = new TreeMap<String, TableDefinition>(
            String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, String> MODULE_OF_TABLE = new TreeMap<String, String>(
            String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, DataDictionary> DICTIONARIES = new LinkedHashMap<String, DataDictionary>();
    private static long lastTableId = 0;

    public static synchronized DataDictionary getDataDictionary(String moduleName) {
        return DICTIONARIES.get(moduleName);
    }

    public static synchronized TableDefinition getTableDefinitionByName(String tableName) {
        return tableName == null ? null : TABLES.get(tableName);
    }

    public static synchronized String getModuleNameOfTable(String tableName) {
        return tableName == null ? null : MODULE_OF_TABLE.get(tableName);
    }

    /** The column's name as the table defines it, or null when the table has no such column. */
    public static synchronized String getDefinedColumnName(String tableName, String columnName) {
        TableDefinition td = getTableDefinitionByName(tableName);
        if (td == null || td.getColumnDefinitionByName(columnName) == null) {
            return null;
        }
        return td.getColumnDefinitionByName(columnName).getColumnName();
    }

    /** The foreign keys between the two tables, in either direction. */
    public static synchronized List<ForeignKeyDefinition> getForeignKeys(String tableName1, String tableName2) {
        List<ForeignKeyDefinition> list = new ArrayList<ForeignKeyDefinition>();
        for (TableDefinition td : TABLES.values()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                String slave = fk.getSlaveTableName(), master = fk.getMasterTableName();
                if ((slave.equalsIgnoreCase(tableName1) && master.equalsIgnoreCase(tableName2))
                        || (slave.equalsIgnoreCase(tableName2) && master.equalsIgnoreCase(tableName1))) {
                    list.add(fk);
                }
            }
        }
        return list;
    }

    public static synchronized List<String> getMasterTableNames(String tableName) {
        List<String> list = new ArrayList<String>();
        TableDefinition td = getTableDefinitionByName(tableName);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (!list.contains(fk.getMasterTableName())) {
                    list.add(fk.getMasterTableName());
                }
            }
        }
        return list;
    }

    /** The foreign keys of every table that refer to the given master table. */
    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String masterTableName) {
        return getReferringForeignKeyDefinitions(masterTableName, null);
    }

    /** The foreign keys that refer to the given master table through the given master column. */
    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String masterTableName,
            String masterColumnName) {
        List<ForeignKeyDefinition> list = new ArrayList<ForeignKeyDefinition>();
        for (TableDefinition td : sortedById()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(masterTableName)
                        && (masterColumnName == null || fk.parentColumnNames().contains(masterColumnName))) {
                    list.add(fk);
                }
            }
        }
        return list;
    }

    /** Engine plumbing: registers a created table under its module, with the next table id. */
    public static synchronized void addTableDefinition(String moduleName, TableDefinition td) {
        td.setTableID(++lastTableId);
        TABLES.put(td.getTableName(), td);
        MODULE_OF_TABLE.put(td.getTableName(), moduleName);
        DataDictionary dd = DICTIONARIES.get(moduleName);
        if (dd == null) {
            dd = new DataDictionary();
            DICTIONARIES.put(moduleName, dd);
        }
        dd.addTableDefinition(td);
    }

    /** Engine plumbing: forgets a dropped table. */
    public static synchronized TableDefinition removeTableDefinition(String tableName) {
        TableDefinition td = TABLES.remove(tableName);
        String module = MODULE_OF_TABLE.remove(tableName);
        if (td != null && module != null) {
            DICTIONARIES.get(module).getTableDefinitions().remove(td);
        }
        return td;
    }

    /** Engine plumbing: every registered table, in creation order. */
    public static synchronized List<TableDefinition> getTableDefinitions() {
        return sortedById();
    }

    private static List<TableDefinition> sortedById() {
        List<TableDefinition> list = new ArrayList<TableDefinition>(TABLES.values());
        list.sort((a, b) -> a.getTableID().compareTo(b.getTableID()));
        return list;
    }
}
