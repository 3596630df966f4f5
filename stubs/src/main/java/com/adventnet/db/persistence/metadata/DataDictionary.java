// Stand-in for outside code: the schema of one module (its table definitions, masters before the tables that refer to them).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {
    private final List<TableDefinition> tables = new ArrayList<TableDefinition>();

    public List getTableDefinitions() {
        return tables;
    }

    /** Engine plumbing. */
    public void addTableDefinition(TableDefinition td) {
        tables.add(td);
    }
}
