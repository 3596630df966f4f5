// Stand-in for outside code: rows grouped by table alias, with the operations pending on them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.Iterator;
import java.util.List;

public interface DataObject {
    void addRow(Row row);

    Object clone();

    boolean containsTable(String tableName);

    DataObject getDataObject(List<String> tableNames, Row row);

    Row getFirstRow(String tableName);

    Object getFirstValue(String tableName, String columnName);

    List<ActionInfo> getOperations();

    Row getRow(String tableName);

    Row getRow(String tableName, Criteria criteria);

    Iterator<Row> getRows(String tableName);

    Iterator<Row> getRows(String tableName, Criteria criteria);

    Iterator<Row> getRows(String tableName, Criteria criteria, Join join);

    List<String> getTableNames();

    Object getValue(String tableName, String columnName, Criteria criteria);

    boolean isEmpty();

    void merge(DataObject dataObject);

    int size(String tableName);

    void updateRow(Row row);
}
