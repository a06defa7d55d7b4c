/* Stand-in for the persistence framework's checked exception for failed database access. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
