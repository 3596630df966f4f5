// Stand-in for outside code: a pending operation of a DataObject (1 insert, 2 update, 3 delete) on one row.
package com.adventnet.persistence;

public class ActionInfo {
    final int operation;
    final Row row;

    ActionInfo(int operation, Row row) {
        this.operation = operation;
        this.row = row;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return row;
    }
}
