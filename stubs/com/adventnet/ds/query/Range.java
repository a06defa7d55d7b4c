/* Stand-in for the persistence framework's row range: start counted from 1, then a row count. */
package com.adventnet.ds.query;

public class Range {

    final int start;
    final int count;

    public Range(int start, int count) {
        this.start = start;
        this.count = count;
    }
}
