/*
 * Filter holder whose defaults, zero to Long.MAX_VALUE with limit -1, select every log entry.
 */
package com.dorbefen.locationmanager.data;

/**
 * Which log entries to take: those from start to end (ms since the epoch), at most limit of them (-1: all).
 */
public class SQLQuery {
    public long start = 0;
    public long end = Long.MAX_VALUE;
    public int limit = -1;

    public static SQLQuery create() {
        return new SQLQuery();
    }
}
