// Stand-in for outside code: a unique key of a table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition {
    private String name;
    private final List<String> columns;

    /** Engine plumbing. */
    public UniqueKeyDefinition(String name, List<String> columns) {
        this.name = name;
        this.columns = new ArrayList<String>(columns);
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Engine plumbing. */
    public String getName() {
        return name;
    }

    /** Engine plumbing. */
    public List<String> getColumns() {
        return columns;
    }
}
