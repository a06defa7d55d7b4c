/* Stand-in for the server's cache: an entry lives until one of its tables is written. */
package com.adventnet.servicedesk.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtil {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> TABLES_OF_KEY = new ConcurrentHashMap<>();

    public static Object getFromCache(String key) {
        return CACHE.get(key);
    }

    public static void addToCache(String key, Object value, List<String> tableNames) {
        TABLES_OF_KEY.put(key, new ArrayList<>(tableNames));
        CACHE.put(key, value);
    }

    /** Called by DataAccessUtil on every write to the table. */
    public static void removeTableEntries(String tableName) {
        TABLES_OF_KEY.forEach((key, tableNames) -> {
            if (tableNames.contains(tableName)) {
                CACHE.remove(key);
            }
        });
    }
}
