/*
 * Receives messages; getMsgHandlerId is the key used for lookup, broadcast registration and
 * ordering.
 */
package com.cs.framework.core.message;

public interface IMessageHandler {

    public boolean handleMessage(Object who, int msgId, int param, Object... object);

    public int getMsgHandlerId();
}
