/*
 * Hands out ids 0, 1, 2 and so on, one per synchronized call.
 */
package com.evrinor.android.session;

public class NotificationIDGenerator {
    private int id = 0;

    public synchronized int getNextID() {
        return id++;
    }
}
