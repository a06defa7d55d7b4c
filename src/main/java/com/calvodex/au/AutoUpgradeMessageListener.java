/*
 * Holds one count in a volatile static field, shared across threads, and read and written through
 * static accessors that check no bounds.
 */
package com.calvodex.au;

/**
 * Keeps the count of times the patch server could not be reached. The network banner reads it,
 * and a patch list arriving from the agent resets it.
 */
public class AutoUpgradeMessageListener {

    private static volatile int notReachCount = 0;

    public static int getNotReachCount() {
        return notReachCount;
    }

    public static void setNotReachCount(int count) {
        notReachCount = count;
    }
}
