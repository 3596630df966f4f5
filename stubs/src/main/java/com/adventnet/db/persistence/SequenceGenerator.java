// Stand-in for outside code: a generator of key values for one generator name.
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

public interface SequenceGenerator {
    void cleanup() throws PersistenceException;

    int getBatchSize();

    Object getMaxValue();

    String getName();

    Object nextValue();

    Object setValue(Object value) throws DataAccessException;
}
