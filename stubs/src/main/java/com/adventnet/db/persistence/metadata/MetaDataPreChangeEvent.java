// Stand-in for outside code: told to listeners before a schema change.
package com.adventnet.db.persistence.metadata;

public class MetaDataPreChangeEvent {
}
