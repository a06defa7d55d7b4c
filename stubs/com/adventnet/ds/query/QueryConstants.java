/* Stand-in for the persistence framework's comparators. */
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int IN = 2;
    int NOT_IN = 3;
    int GREATER_THAN = 4;
    int LESS_THAN = 5;
}
