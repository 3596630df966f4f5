// Stand-in for outside code: a schema change of one table.
package com.adventnet.ds.query;

import java.util.List;

public interface AlterTableQuery {
    List<AlterOperation> getAlterOperations();

    String getTableName();
}
