/*
 * Typed wrapper over Queue that narrows add, pop and set to MessageBean; pop returns null when
 * empty.
 */
package com.cs.framework.core.message;

class MessageQueue extends Queue{

    final boolean add(MessageBean element) {
        return super.add(element);
    }

    final public MessageBean pop() {
        return (MessageBean) super.pop();
    }

    final boolean set(int location, MessageBean object) {
        return super.set(location, object);
    }
}
