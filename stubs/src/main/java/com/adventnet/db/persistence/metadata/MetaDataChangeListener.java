// Stand-in for outside code: a listener of schema changes.
package com.adventnet.db.persistence.metadata;

public interface MetaDataChangeListener {
    void metaDataChanged(MetaDataChangeEvent event);

    void preMetaDataChange(MetaDataPreChangeEvent event);
}
