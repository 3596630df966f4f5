// Stand-in for outside code: the primary key of a table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {
    private String name;
    private String tableName;
    private final List<String> columns;

    /** Engine plumbing. */
    public PrimaryKeyDefinition(String name, String tableName, List<String> columns) {
        this.name = name;
        this.tableName = tableName;
        this.columns = new ArrayList<String>(columns);
    }

    public List<String> getColumnList() {
        return columns;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Engine plumbing. */
    public String getName() {
        return name;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
