// Stand-in for outside code: reads a data dictionary file.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;

import java.net.URL;

public class PersistenceUtil {
    public static DataDictionary getDataDictionary(URL url) throws DataAccessException {
        throw new UnsupportedOperationException();
    }
}
