package com.belvemex.onthejob.items;

import java.io.Serializable;

/**
 * One value of a value-list custom field: its id (the number stored in the data), its place in
 * the list and its text. Options sort by owner, then by order.
 */
public class ValueOption implements Comparable<ValueOption>, Serializable {
    public long ownerId = 0;
    public int id = 0;
    public int order = 0;
    public String label = null;
    public boolean visible = true;
    public boolean alwaysVisible = false;
    public boolean extraFlag = false;

    @Override
    public int compareTo(ValueOption other) {
        if (ownerId != other.ownerId) return ownerId < other.ownerId ? -1 : 1;
        return Integer.compare(order, other.order);
    }
}
