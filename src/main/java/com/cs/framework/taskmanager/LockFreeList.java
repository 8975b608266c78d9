package com.cs.framework.taskmanager;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A lock-free list that can be filled, cleared and iterated from several threads.
 */
public class LockFreeList<E> extends ConcurrentLinkedQueue<E> {
}
