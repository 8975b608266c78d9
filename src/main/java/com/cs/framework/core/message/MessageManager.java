/*
 * Dispatches messages to handlers held in a MessageHandlerPool, either directly on the calling
 * thread or by posting a MessageBean to an Android Handler on the main looper. Direct sends call
 * handleMessage and return whether a handler reported the message handled; posted sends capture
 * the handler list, and for broadcasts the filter, at send time and unpack them later in
 * handleBean. An optional filter sees broadcasts before the regular handlers. cleanup sets mStop,
 * after which the send and registration methods return early and queued messages are dropped.
 */
package com.cs.framework.core.message;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageManager {

    /**
     * Both what-codes reach handleBean the same way; they only tag which send method posted the
     * message.
     */
    private static final int HANDLE_MSG = 0;
    private static final int HANDLE_MSG_BROADCAST = 1;
    private MessageHandlerPool mHandlerPool;
    private IMessageFilter mMessageFilter;
    /**
     * Message ids at or below this value address the pool's broadcast map rather than a per-id
     * list.
     */
    public static final int BASE_MSG_ID = -1;

    /**
     * Set by cleanup and checked by the send and registration methods and by mHandler, so nothing
     * is dispatched after teardown.
     */
    private boolean mStop = false;

    public MessageManager() {
        mMessageFilter = null;
        mHandlerPool = new MessageHandlerPool();
    }

    public void setFilter(IMessageFilter filter) {
        this.mMessageFilter = filter;
    }

    /**
     * Runs on the main thread. The filter sees the message before the handlers. The stored objects
     * are unpacked back into separate arguments, branching on counts from zero to six; more are
     * passed on as one array.
     */
    static void handleBean(MessageBean bean) {
        if (bean == null) {
            return;
        }

        // mObjects is never null because MessageBean always builds a Varargs, so an empty argument
        // list gives len 0.
        List list = bean.mObjects.getList();
        int len = list.size();

        if (bean.mFilter != null) {

            if (0 == len) {
                bean.mFilter.handleMessage(bean.mWho, bean.mMsgId, bean.mParam);
            } else if (1 == len) {
                bean.mFilter.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0));
            } else if (2 == len) {
                bean.mFilter.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1));
            } else if (3 == len) {
                bean.mFilter.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1), bean.getObject(2));
            } else if (4 == len) {
                bean.mFilter.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1), bean.getObject(2), bean.getObject(3));
            } else if (5 == len) {
                bean.mFilter.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1), bean.getObject(2), bean.getObject(3), bean.getObject(4));
            } else if (6 == len) {
                bean.mFilter.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1), bean.getObject(2), bean.getObject(3), bean.getObject(4), bean.getObject(5));
            } else {
                // toArray yields an Object[], which Java passes as the varargs array itself, so
                // the receiver still sees each object as a separate element.
                bean.mFilter.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, list.toArray());
            }
        }

        // Handlers run in list order; null entries, such as the one sendHandler adds when no
        // handler matched, are skipped.
        List<IMessageHandler> handlers = bean.mHandlers;
        if (null != handlers) {
            int size = handlers.size();
            for (int i = 0; i < size; i++) {
                IMessageHandler handler = handlers.get(i);
                if (null != handler) {
                    if (0 == len) {
                        handler.handleMessage(bean.mWho, bean.mMsgId, bean.mParam);
                    } else if (1 == len) {
                        handler.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0));
                    } else if (2 == len) {
                        handler.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1));
                    } else if (3 == len) {
                        handler.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1), bean.getObject(2));
                    } else if (4 == len) {
                        handler.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1), bean.getObject(2), bean.getObject(3));
                    } else if (5 == len) {
                        handler.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1), bean.getObject(2), bean.getObject(3), bean.getObject(4));
                    } else if (6 == len) {
                        handler.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, bean.getObject(0), bean.getObject(1), bean.getObject(2), bean.getObject(3), bean.getObject(4), bean.getObject(5));
                    } else {
                        handler.handleMessage(bean.mWho, bean.mMsgId, bean.mParam, list.toArray());
                    }
                }
            }
        }
    }

    /**
     * 在调用的线程中触发指定handlerId的message
     * 
     * @return 该handler是否能处理此message
     */
    public boolean send(Object who, int handlerId, int msgId, int param, Object... object) {
        if (mStop) {
            return false;
        }
        // Runs on the caller's thread and returns the single handler's own result; false when
        // stopped or when no handler with handlerId is found.
        IMessageHandler handler = mHandlerPool.getHandler(msgId, handlerId);
        if (handler != null) {
            return handler.handleMessage(who, msgId, param, object);
        }
        return false;
    }

    /**
     * 在主线程中触发指定handlerId的message
     */
    public void sendHandler(Object who, int handlerId, int msgId, int param, Object... object) {
        if (mStop) {
            return;
        }
        IMessageHandler handler = mHandlerPool.getHandler(msgId, handlerId);
        // If getHandler found nothing the list holds a single null, which handleBean skips, so the
        // post does nothing; no filter is attached, so sendHandler never invokes it.
        List<IMessageHandler> arrayList = new ArrayList<IMessageHandler>();
        arrayList.add(handler);
        MessageBean bean = new MessageBean(who, arrayList, msgId, param, object);
        mHandler.obtainMessage(HANDLE_MSG, bean).sendToTarget();
    }

    /**
     * 向所有注册handler发送message
     * 
     * @return 有handler可以处理该message
     */
    public boolean sendBroadcast(Object who, int msgId, int param, Object... object) {
        boolean ret = false;
        if (mStop) {
            return ret;
        }
        // The filter runs first, but its result is not counted in the return value here.
        if (mMessageFilter != null)
            mMessageFilter.handleMessage(who, msgId, param, object);
        List<IMessageHandler> allHandlers = mHandlerPool.getAllHandlers(msgId);
        IMessageHandler handler;

        if (allHandlers != null) {
            int size = allHandlers.size();
            for (int i = 0; i < size; i++) {
                handler = allHandlers.get(i);
                // |= does not short-circuit, so every handler is called even after one returns
                // true.
                ret |= handler.handleMessage(who, msgId, param, object);
            }
        }
        return ret;
    }

    /**
     * 向所有注册handler发送message
     * 
     * @return 有handler可以处理该message
     */
    public boolean sendBroadcastbyOrders(Object who, int msgId, int param, int[] orderedHandlers, Object... object) {
        boolean ret = false;
        if (mStop) {
            return ret;
        }
        if (mMessageFilter != null)
            ret |= mMessageFilter.handleMessage(who, msgId, param, object);
        // Handlers named in orderedHandlers run first in that order, then the rest in merge order.
        List<IMessageHandler> allHandlers = mHandlerPool.getAllHandlers(msgId, orderedHandlers);
        IMessageHandler handler;

        if (allHandlers != null) {
            int size = allHandlers.size();
            for (int i = 0; i < size; i++) {
                handler = allHandlers.get(i);
                ret |= handler.handleMessage(who, msgId, param, object);
            }
        }
        return ret;
    }

    /**
     * 在主线程中向所有注册handler发送message
     */
    public void sendBroadcastHandler(Object who, int msgId, int param, Object... object) {
        if (mStop) {
            return;
        }
        // The recipient list and filter are fixed now; registrations or removals made before the
        // main thread runs the bean don't change who receives it.
        List<IMessageHandler> allHandlers = mHandlerPool.getAllHandlers(msgId);

        MessageBean bean = new MessageBean(who, allHandlers, msgId, param, object);
        bean.mFilter = mMessageFilter;

        mHandler.obtainMessage(HANDLE_MSG_BROADCAST, bean).sendToTarget();
    }

    public void postUiRunnable(Object who, Runnable runnable, boolean atFront) {
        if (mStop) {
            return;
        }
        if (atFront) {
            // postAtFrontOfQueue puts the runnable ahead of messages already queued on the main
            // looper; who is not used.
            mHandler.postAtFrontOfQueue(runnable);
        } else {
            mHandler.post(runnable);
        }
    }

    public boolean registMsgHandler(IMessageHandler handler) {
        if (mStop) {
            return false;
        }
        return mHandlerPool.registMsgHandler(handler);
    }

    public boolean registMsgHandler(IMessageHandler handler, int msgId) {
        // Per-id registration rejects ids at or below BASE_MSG_ID; broadcast registration goes
        // through the single-argument overload.
        if (mStop || msgId <= BASE_MSG_ID) {
            return false;
        }
        return mHandlerPool.registMsgHandler(handler, msgId);
    }

    public boolean unRegistMsgHandler(IMessageHandler handler, int msgId) {
        if (mStop) {
            return false;
        }
        return mHandlerPool.unRegistMsgHandler(handler, msgId);
    }

    public boolean unRegistMsgHandler(IMessageHandler handler) {
        if (mStop) {
            return false;
        }
        return mHandlerPool.unRegistMsgHandler(handler);
    }

    /**
     * mStop is set before the pool is torn down so later calls return early instead of reaching
     * the null pool; pending posted messages are discarded when mHandler sees the flag.
     */
    public void cleanup() {
        mStop = true;

        if (mHandlerPool != null) {
            mHandlerPool.cleanup();
            mHandlerPool = null;
        }
    }

    /**
     * Created with the manager and bound to the main looper, so handleBean runs on the main thread
     * whichever thread posted.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mStop) {
                return;
            }

            switch (msg.what) {
                case HANDLE_MSG:
                    handleBean((MessageBean) msg.obj);
                    break;
                case HANDLE_MSG_BROADCAST:
                    handleBean((MessageBean) msg.obj);
                    break;
            }
        }
    };
}
