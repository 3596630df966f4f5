// Stand-in for outside code: a schema change (1 create: the TableDefinition, 2 alter: the AlterTableQuery,
// 3 drop: the TableDefinition).
package com.adventnet.db.persistence.metadata;

public class MetaDataChangeEvent {
    private final Object object;
    private final int operationType;

    /** Engine plumbing. */
    public MetaDataChangeEvent(Object object, int operationType) {
        this.object = object;
        this.operationType = operationType;
    }

    public Object getObject() {
        return object;
    }

    public int getOperationType() {
        return operationType;
    }
}
