// Stand-in for outside code: the row window of a query (start index from 0, number of rows).
package com.adventnet.ds.query;

public class Range {
    final int startIndex;
    final int numOfRows;

    public Range(int startIndex, int numOfRows) {
        this.startIndex = startIndex;
        this.numOfRows = numOfRows;
    }
}
