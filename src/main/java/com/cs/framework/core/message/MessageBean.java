/*
 * Carries one posted message until handleBean delivers it on the main thread: the sender, id,
 * parameter and extra objects, plus the handler list and optional filter fixed at send time.
 */
package com.cs.framework.core.message;

import java.util.List;

class MessageBean {
    Object mWho;
    List<IMessageHandler> mHandlers;
    IMessageFilter mFilter;
    int mMsgId;
    int mParam;
    Varargs mObjects;

    public MessageBean(Object who, List<IMessageHandler> handlers, int msgId, int param, Object... object) {
        mWho = who;
        mHandlers = handlers;
        mMsgId = msgId;
        mParam = param;
        mObjects = new Varargs(object);
    }

    public Object getObject(int index) {
        if (null == mObjects) {
            return null;
        }
        return mObjects.getObject(index);
    }

}
