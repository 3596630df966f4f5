// Stand-in for outside code: one operation of an ALTER TABLE (3 drop column, 6 add foreign key, 7 drop constraint).
package com.adventnet.ds.query;

public class AlterOperation {
    final int operationType;
    final Object alterObject;

    AlterOperation(int operationType, Object alterObject) {
        this.operationType = operationType;
        this.alterObject = alterObject;
    }

    public Object getAlterObject() {
        return alterObject;
    }

    public int getOperationType() {
        return operationType;
    }
}
