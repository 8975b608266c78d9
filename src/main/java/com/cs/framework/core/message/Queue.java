/*
 * First-in, first-out list of objects backed by a LinkedList.
 */
package com.cs.framework.core.message;

import java.util.LinkedList;

public class Queue {

    protected LinkedList<Object> mList = new LinkedList<Object>();

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public Object pop() {
        if (!isEmpty()) {
            return mList.remove(0);
        }
        return null;
    }

    public int size() {
        return mList.size();
    }

    public boolean add(Object object) {
        return mList.add(object);
    }

    /**
     * Returns true only when the replaced element was null; an out-of-range position throws from
     * LinkedList.set.
     */
    public boolean set(int position, Object object) {
        return mList.set(position, object) == null;
    }

    public void clear() {
        mList.clear();
    }

}
