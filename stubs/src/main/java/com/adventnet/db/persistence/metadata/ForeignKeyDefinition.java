// Stand-in for outside code: a foreign key from a child (slave) table to a parent (master) table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {
    private String name;
    private String slaveTableName;
    private String masterTableName;
    private final List<String> fkColumns;
    private final List<String> fkRefColumns;
    private final String constraint;

    /** Engine plumbing. constraint is ON-DELETE-CASCADE, ON-DELETE-SET-NULL or ON-DELETE-RESTRICT. */
    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, List<String> fkColumns,
            List<String> fkRefColumns, String constraint) {
        this.name = name;
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
        this.fkColumns = new ArrayList<String>(fkColumns);
        this.fkRefColumns = new ArrayList<String>(fkRefColumns);
        this.constraint = constraint == null ? "ON-DELETE-RESTRICT" : constraint;
    }

    public List<String> childColumnNames() {
        return fkColumns;
    }

    public String childTableName() {
        return slaveTableName;
    }

    public List getFkColumns() {
        return fkColumns;
    }

    public List getFkRefColumns() {
        return fkRefColumns;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public String getName() {
        return name;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public List<String> parentColumnNames() {
        return fkRefColumns;
    }

    public String parentTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    /** Engine plumbing. */
    public String getConstraint() {
        return constraint;
    }
}
