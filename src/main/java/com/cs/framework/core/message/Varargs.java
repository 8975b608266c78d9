/*
 * Copies a varargs array into a list so the objects can be stored and read back by index.
 */
package com.cs.framework.core.message;

import java.util.ArrayList;
import java.util.List;

public class Varargs {

    private ArrayList<Object> mContents;

    public List getList() {
        return mContents;
    }

    public Varargs(Object... object) {
        mContents = new ArrayList<Object>();
        int len = object.length;
        for (int i = 0; i < len; i++) {
            mContents.add(object[i]);
        }
    }

    /**
     * An out-of-range index yields null rather than throwing, so callers can't tell it from a
     * stored null.
     */
    public Object getObject(int index) {
        int len = mContents.size();
        if (index < 0 || index >= len) {
            return null;
        }
        return mContents.get(index);
    }
}
