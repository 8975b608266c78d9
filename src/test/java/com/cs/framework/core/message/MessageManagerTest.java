/*
 * Checks MessageManager's routing rules with a Recorder handler that appends "name:msgId[objects]"
 * to a shared log, so each test compares the log with the expected calls in order. Handlers
 * register either for every message or for one message id; send reaches one handler by id at once,
 * sendBroadcast runs the filter and then the handlers, and sendBroadcastbyOrders puts listed ids
 * first. The Handler variants and postUiRunnable only act once runMainLooper drains Robolectric's
 * main looper. A final test covers cleanup and the package's Queue.
 */
package com.cs.framework.core.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with an empty manager and
     * log.
     */
    private final MessageManager manager = new MessageManager();
    private final List<String> log = new ArrayList<String>();

    /** The caller's handler, which can serve as the filter too; it logs "name:msgId[objects]". */
    private class Recorder implements IMessageFilter {
        final String name;
        final int id;
        /**
         * False lets a test show that send reports the handler's answer and that a broadcast still
         * goes on past a false.
         */
        final boolean result;

        Recorder(String name, int id, boolean result) {
            this.name = name;
            this.id = id;
            this.result = result;
        }

        @Override
        public boolean handleMessage(Object who, int msgId, int param, Object... object) {
            // Arrays.toString of the varargs, so a call with no objects logs "[]".
            log.add(name + ":" + msgId + Arrays.toString(object));
            return result;
        }

        @Override
        public int getMsgHandlerId() {
            return id;
        }
    }

    private static void runMainLooper() {
        // Runs every message Robolectric's paused main looper is holding; without it the posted
        // work stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registMsgHandlerForEveryMessageUntilUnregistered() {
        Recorder a = new Recorder("A", 1, true);
        assertTrue(manager.registMsgHandler(a));
        manager.sendBroadcast(this, 5, 0);
        manager.sendBroadcast(this, 6, 0);
        assertEquals(Arrays.asList("A:5[]", "A:6[]"), log);

        assertTrue(manager.unRegistMsgHandler(a));
        // With no handler left the broadcast reaches nobody and returns false.
        assertFalse(manager.sendBroadcast(this, 5, 0));
        assertEquals(2, log.size());
    }

    @Test
    public void registMsgHandlerForOneMessageIdUntilUnregistered() {
        Recorder a = new Recorder("A", 1, true);
        assertTrue(manager.registMsgHandler(a, 5));
        manager.sendBroadcast(this, 5, 0);
        manager.sendBroadcast(this, 6, 0);
        assertEquals(Arrays.asList("A:5[]"), log);

        assertTrue(manager.unRegistMsgHandler(a, 5));
        manager.sendBroadcast(this, 5, 0);
        assertEquals(1, log.size());

        // Message id BASE_MSG_ID and the negative id are refused, and the unchanged log shows
        // neither refusal registered a in any way.
        assertFalse(manager.registMsgHandler(a, MessageManager.BASE_MSG_ID));
        assertFalse(manager.registMsgHandler(a, -7));
        manager.sendBroadcast(this, 5, 0);
        assertEquals(1, log.size());
    }

    @Test
    public void sendReachesOneHandlerByIdOnTheCallersThreadWithoutTheFilter() {
        manager.setFilter(new Recorder("F", 0, true));
        manager.registMsgHandler(new Recorder("A", 1, false));
        manager.registMsgHandler(new Recorder("B", 2, true), 5);

        assertTrue(manager.send(this, 2, 5, 0, "x"));
        assertFalse(manager.send(this, 1, 5, 0));
        // B got message 5 with "x" while the filter F was never called; send to A returned A's own
        // false.
        assertEquals(Arrays.asList("B:5[x]", "A:5[]"), log);

        // B is registered only for message 5, so message 6 to id 2 fails, and no handler has id 9.
        assertFalse(manager.send(this, 2, 6, 0));
        assertFalse(manager.send(this, 9, 5, 0));
        assertEquals(2, log.size());
    }

    @Test
    public void sendRoutesAnIdSharedByBothKindsToTheHandlerForEveryMessage() {
        manager.registMsgHandler(new Recorder("A", 1, true));
        manager.registMsgHandler(new Recorder("B", 1, true), 5);

        manager.send(this, 1, 5, 0);

        // Two handlers share id 1; send reaches the one registered for every message and never B.
        assertEquals(Arrays.asList("A:5[]"), log);
    }

    @Test
    public void sendHandlerRunsOnTheMainLooper() {
        manager.registMsgHandler(new Recorder("A", 1, true), 5);

        manager.sendHandler(this, 1, 5, 0, "x");
        // No handler has id 9, so this post logs nothing when the looper runs.
        manager.sendHandler(this, 9, 5, 0, "y");
        assertTrue(log.isEmpty());

        runMainLooper();
        assertEquals(Arrays.asList("A:5[x]"), log);
    }

    @Test
    public void sendBroadcastRunsTheFilterThenMessageHandlersThenTheOthersOnce() {
        manager.setFilter(new Recorder("F", 0, true));
        Recorder b = new Recorder("B", 2, true);
        manager.registMsgHandler(new Recorder("A", 1, false));
        manager.registMsgHandler(b);
        // b is registered both ways but is called once, after the filter and before the
        // every-message handler A.
        manager.registMsgHandler(b, 5);

        assertTrue(manager.sendBroadcast(this, 5, 0, "x"));
        assertEquals(Arrays.asList("F:5[x]", "B:5[x]", "A:5[x]"), log);

        manager.unRegistMsgHandler(b);
        manager.unRegistMsgHandler(b, 5);
        // False even though the filter still returns true: only A is left and it returns false, so
        // the filter's answer alone does not count.
        assertFalse(manager.sendBroadcast(this, 5, 0));
    }

    @Test
    public void sendBroadcastbyOrdersRunsTheListedIdsFirstInOrder() {
        manager.setFilter(new Recorder("F", 0, false));
        manager.registMsgHandler(new Recorder("A", 1, false), 5);
        manager.registMsgHandler(new Recorder("B", 2, true), 5);
        manager.registMsgHandler(new Recorder("C", 3, false), 5);

        // Listed ids run first in the given order, C then A, unknown id 9 is skipped, and B
        // follows; true because B returned true.
        assertTrue(manager.sendBroadcastbyOrders(this, 5, 0, new int[] {3, 9, 1}));

        assertEquals(Arrays.asList("F:5[]", "C:5[]", "A:5[]", "B:5[]"), log);
    }

    @Test
    public void sendBroadcastHandlerUnpacksTheObjectsOnTheMainLooper() {
        manager.setFilter(new Recorder("F", 0, true));
        manager.registMsgHandler(new Recorder("A", 1, true));

        manager.sendBroadcastHandler(this, 5, 0, "x", 2);
        // B registered after posting but before the looper runs is not called, so the receivers
        // are fixed when the broadcast is posted.
        manager.registMsgHandler(new Recorder("B", 2, true));
        assertTrue(log.isEmpty());

        runMainLooper();
        assertEquals(Arrays.asList("F:5[x, 2]", "A:5[x, 2]"), log);
    }

    @Test
    public void sendBroadcastHandlerPassesNoneToSixObjects() {
        manager.registMsgHandler(new Recorder("A", 1, true));

        manager.sendBroadcastHandler(this, 5, 0);
        // The broadcast carries from none up to six objects.
        manager.sendBroadcastHandler(this, 6, 0, 1, 2, 3, 4, 5, 6);
        runMainLooper();

        assertEquals(Arrays.asList("A:5[]", "A:6[1, 2, 3, 4, 5, 6]"), log);
    }

    @Test
    public void postUiRunnableAtFrontRunsBeforeWhatWaits() {
        manager.postUiRunnable(this, () -> log.add("back"), false);
        // Posted at the front, this runs ahead of the runnable posted earlier at the back.
        manager.postUiRunnable(this, () -> log.add("front"), true);
        assertTrue(log.isEmpty());

        runMainLooper();
        assertEquals(Arrays.asList("front", "back"), log);
    }

    @Test
    public void cleanupStopsEveryCallAndDropsQueuedMessages() {
        Recorder a = new Recorder("A", 1, true);
        manager.registMsgHandler(a);
        manager.sendBroadcastHandler(this, 5, 0);

        // Also drops the broadcast already queued above, so nothing at all is logged after the
        // looper runs.
        manager.cleanup();

        assertFalse(manager.send(this, 1, 5, 0));
        assertFalse(manager.sendBroadcast(this, 5, 0));
        assertFalse(manager.sendBroadcastbyOrders(this, 5, 0, new int[] {1}));
        assertFalse(manager.registMsgHandler(a));
        assertFalse(manager.unRegistMsgHandler(a));
        manager.sendHandler(this, 1, 5, 0);
        manager.sendBroadcastHandler(this, 5, 0);
        manager.postUiRunnable(this, () -> log.add("run"), true);
        runMainLooper();
        assertTrue(log.isEmpty());
    }

    @Test
    public void queueIsFirstInFirstOut() {
        Queue queue = new Queue();
        queue.add("a");
        queue.add("b");
        queue.add("c");
        // Replaces index 1 in place; pop then takes from the head, and on an empty queue returns
        // null.
        queue.set(1, "B");

        assertEquals(3, queue.size());
        assertEquals("a", queue.pop());
        assertEquals("B", queue.pop());
        queue.clear();
        assertTrue(queue.isEmpty());
        assertNull(queue.pop());
    }
}
