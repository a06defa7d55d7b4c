/* Stand-in for the persistence framework's resources: the server's folder, from server.dir. */
package com.adventnet.persistence.internal;

public class AppResources {

    public static final String SERVER_HOME = System.getProperty("server.dir");
}
