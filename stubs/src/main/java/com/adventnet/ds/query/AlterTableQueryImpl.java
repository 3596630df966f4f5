// Stand-in for outside code: the schema change of one table. Operation 3 drops a column (alter object: the
// column name), 6 adds a foreign key (alter object: the ForeignKeyDefinition), 7 drops a constraint (alter
// object: the constraint name).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {
    final String tableName;
    final int operationType;
    final List<AlterOperation> operations = new ArrayList<AlterOperation>();

    public AlterTableQueryImpl(String tableName, int operationType) {
        this.tableName = tableName;
        this.operationType = operationType;
    }

    public AlterTableQueryImpl(String tableName, String columnName, int operationType) {
        this(tableName, operationType);
        operations.add(new AlterOperation(operationType, columnName));
    }

    public void setConstraintName(String constraintName) {
        operations.add(new AlterOperation(operationType, constraintName));
    }

    /** Engine plumbing: the foreign key that operation 6 adds. */
    public void setForeignKey(ForeignKeyDefinition fk) {
        operations.add(new AlterOperation(6, fk));
    }

    public List<AlterOperation> getAlterOperations() {
        return operations;
    }

    public String getTableName() {
        return tableName;
    }
}
