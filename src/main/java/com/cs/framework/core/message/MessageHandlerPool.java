/*
 * Keeps two registries of message handlers: one keyed by handler id for handlers that take every
 * message, and one keyed by message id holding lists of handlers for that id. Registration picks
 * the registry by comparing the message id with MessageManager.BASE_MSG_ID. Lookups merge both
 * registries into a fresh list, specific handlers first, so callers can iterate it after the
 * pool's lock is released. Mutations and merges are synchronized on the pool; cleanup leaves both
 * maps null, so the pool must not be used afterwards.
 */
package com.cs.framework.core.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class MessageHandlerPool {
    // 广播接收器
    private ConcurrentHashMap<Integer, IMessageHandler> mAllMsgHandlers;
    /**
     * Keyed by message id; each list keeps registration order and can hold the same handler more
     * than once.
     */
    private ConcurrentHashMap<Integer, List<IMessageHandler>> mSpecificMsgHandlers;

    MessageHandlerPool() {
        mAllMsgHandlers = new ConcurrentHashMap<Integer, IMessageHandler>();
        mSpecificMsgHandlers = new ConcurrentHashMap<Integer, List<IMessageHandler>>();
    }

    /**
     * The broadcast map is searched first, so a broadcast handler with this id wins even if a
     * different handler with the same id is registered for msgId.
     */
    IMessageHandler getHandler(int msgId, int handlerId) {
        IMessageHandler handler = mAllMsgHandlers.get(handlerId);

        if (handler == null /* 在所有消息集合中找不到 */) {
            return getHandlerInList(handlerId, mSpecificMsgHandlers.get(msgId)/* 在指定消息ID集合中寻找 */);
        }
        return handler;
    }

    /**
     * Linear scan returning the first non-null entry whose id matches; null when msgId has no
     * list.
     */
    private synchronized IMessageHandler getHandlerInList(int handlerId, List<IMessageHandler> messageHandlers) {
        if (messageHandlers == null) {
            return null;
        }
        int size = messageHandlers.size();
        for (int i = 0; i < size; i++) {
            IMessageHandler handler = messageHandlers.get(i);
            if (handler != null && handler.getMsgHandlerId() == handlerId) {
                return handler;
            }
        }
        return null;
    }

    /**
     * 找到所有需要处理message的Handler，先找到指定消息ID集合中的Handler，再找到所有消息集合中的的Handler，两个集合中不能有重复的
     */
    synchronized List<IMessageHandler> getAllHandlers(int msgId) {
        return mergeHandlers(mAllMsgHandlers.values()/* 接收所有广播的接收器 */,
                mSpecificMsgHandlers.get(msgId)/* 接收指定广播ID的接收器 */);
    }

    /**
     * 找到所有需要处理message的Handler，先找到指定消息ID集合中的Handler，再找到所有消息集合中的的Handler，两个集合中不能有重复的
     * 
     * @param orderedHandlers 有序handlerID的数组
     */
    synchronized List<IMessageHandler> getAllHandlers(int msgId, int[] orderedHandlers) {
        List<IMessageHandler> list = mergeHandlers(mAllMsgHandlers.values()/* 接收所有广播的接收器 */,
                mSpecificMsgHandlers.get(msgId)/* 接收指定广播ID的接收器 */);
        /********************* 将顺序import的handler位置调整 *************************/
        if (orderedHandlers == null || orderedHandlers.length < 0) {
            return list;
        }
        int orderedSize = orderedHandlers.length;

        // index marks where the next matched handler goes, and ids that match nothing don't
        // advance it. Example: list [A1, B2, C3] with order {3, 9, 1}: C moves to 0 giving [C3,
        // A1, B2], 9 is skipped, A moves to 1, and unlisted handlers keep their relative order
        // after the ordered ones.
        int index = 0;
        for (int i = 0; i < orderedSize; i++) {
            int orderedHandlerId = orderedHandlers[i];
            int listSize = list.size();
            for (int j = 0; j < listSize; j++) {
                IMessageHandler handler = list.get(j);
                if (handler.getMsgHandlerId() == orderedHandlerId) {
                    list.remove(handler);
                    list.add(index, handler);
                    index++;
                    break;
                }
            }
        }
        return list;

    }

    /**
     * Builds a new list: the specific handlers in registration order, then each broadcast handler
     * not already present; duplicates inside the specific list are kept.
     */
    private static List<IMessageHandler> mergeHandlers(Collection<IMessageHandler> allMsgHandlers, List<IMessageHandler> specificMsgHandlers) {
        List<IMessageHandler> list = new ArrayList<IMessageHandler>();

        if (specificMsgHandlers != null)
            list.addAll(specificMsgHandlers);

        if (allMsgHandlers != null) {
            Iterator<IMessageHandler> itr = allMsgHandlers.iterator();
            while (itr.hasNext()) {
                IMessageHandler handler = itr.next();

                if (!list.contains(handler))
                    list.add(handler);

            }
        }

        return list;
    }

    /**
     * A msgId at or below BASE_MSG_ID stores the handler in the broadcast map under its own id and
     * returns true; any other id appends it to that id's list.
     */
    synchronized boolean registMsgHandler(IMessageHandler handler, int msgId) {
        if (handler == null) {
            return false;
        }
        boolean res = false;
        if (msgId <= MessageManager.BASE_MSG_ID) {
            Integer id = handler.getMsgHandlerId();
            mAllMsgHandlers.put(id, handler);
            res = true;
        } else {
            Integer id = msgId;
            if (mSpecificMsgHandlers.containsKey(id)) {
                List<IMessageHandler> handlers = mSpecificMsgHandlers.get(id);
                if (handlers == null)
                    handlers = new ArrayList<IMessageHandler>();
                res = handlers.add(handler);

            } else {
                List<IMessageHandler> handlers = new ArrayList<IMessageHandler>();
                handlers.add(handler);
                // The key was absent, so put returns null and this reports true.
                res = mSpecificMsgHandlers.put(id, handlers) == null;
            }
        }

        return res;
    }

    /**
     * Broadcast removal is by the handler's id, so it removes whichever handler currently holds
     * that id.
     */
    synchronized boolean unRegistMsgHandler(IMessageHandler handler, int msgId) {
        if (handler == null) {
            return false;
        }
        boolean res = false;
        if (msgId <= MessageManager.BASE_MSG_ID) {
            Integer id = handler.getMsgHandlerId();
            res = mAllMsgHandlers.remove(id) != null;
        } else {
            Integer id = msgId;
            List<IMessageHandler> handlers = mSpecificMsgHandlers.get(id);
            if (handlers != null) {
                res = handlers.remove(handler);

                // An emptied list is dropped so the id no longer appears in the map.
                if (handlers.size() == 0)
                    mSpecificMsgHandlers.remove(id);
            }
        }

        return res;
    }

    synchronized boolean registMsgHandler(IMessageHandler handler) {

        return registMsgHandler(handler, MessageManager.BASE_MSG_ID);
    }

    synchronized boolean unRegistMsgHandler(IMessageHandler handler) {
        return unRegistMsgHandler(handler, MessageManager.BASE_MSG_ID);
    }

    /**
     * MessageManager sets mStop before calling this so its later requests return before reaching
     * the pool.
     */
    public void cleanup() {
        mAllMsgHandlers.clear();
        mSpecificMsgHandlers.clear();
        mAllMsgHandlers = null;
        mSpecificMsgHandlers = null;
    }
}
