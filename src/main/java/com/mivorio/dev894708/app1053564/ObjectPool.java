/*
 * Keeps released instances on a stack, so acquire returns the most recently released one and only
 * asks the subclass for a new one when the stack is empty; both methods lock the pool.
 */
package com.mivorio.dev894708.app1053564;

/**
 * Hands out instances made by the subclass and takes them back, cleared, for reuse.
 */
public abstract class ObjectPool {
    private Object[] free = newArray(4);
    private int count;

    protected abstract Object createInstance();

    protected abstract void clearInstance(Object o);

    protected abstract Object[] newArray(int size);

    public synchronized Object acquire() {
        if (count == 0) {
            return createInstance();
        }
        Object o = free[--count];
        // Clearing the slot drops the pool's reference to the object it hands out.
        free[count] = null;
        return o;
    }

    public synchronized void release(Object o) {
        clearInstance(o);
        // A full stack doubles, for example 4 slots become 8, with the kept instances copied in
        // order.
        if (count == free.length) {
            Object[] grown = newArray(count * 2);
            System.arraycopy(free, 0, grown, 0, count);
            free = grown;
        }
        free[count++] = o;
    }
}
