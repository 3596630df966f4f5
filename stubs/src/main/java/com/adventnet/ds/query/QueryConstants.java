// Stand-in for outside code: the persistence framework's query constants (the comparator codes the project uses).
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_IN = 9;
}
