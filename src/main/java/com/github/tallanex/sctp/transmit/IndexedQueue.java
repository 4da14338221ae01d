/*
 * A ring buffer over an Object array, where head is the slot of the first element and size counts
 * the elements. Logical index i therefore sits at (head + i) wrapped by the capacity. addLast
 * writes just past the tail and doubles the array when it is full. pollFirst removes the element
 * at head and advances head. get and getFirst/getLast read any position without removing it.
 */
package com.github.tallanex.sctp.transmit;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Array-backed ring buffer queue that allows access by index. It is not thread-safe.
 *
 * @param <T> the type of the elements in this queue
 */
public final class IndexedQueue<T> {
    private static final int INITIAL_CAPACITY = 8;

    private Object[] elements;
    private int head;
    private int size;

    public IndexedQueue() {
        this.elements = new Object[INITIAL_CAPACITY];
        this.head = 0;
        this.size = 0;
    }

    public void addLast(T e) {
        Objects.requireNonNull(e, "element");
        // Growing first guarantees a free slot at the tail, because a full buffer's tail would
        // land on head.
        if (size == elements.length) {
            grow();
        }
        // head + size is below twice the capacity, so one subtraction wraps it; for example,
        // capacity 8, head 6 and size 3 give tail 1.
        var tail = head + size;
        if (tail >= elements.length) {
            tail -= elements.length;
        }
        elements[tail] = e;
        size++;
    }

    public T pollFirst() {
        if (size == 0) {
            return null;
        }
        var removed = elementAt(head);
        // Clearing the vacated slot drops the queue's reference to the removed element.
        elements[head] = null;
        head++;
        if (head == elements.length) {
            head = 0;
        }
        size--;
        return removed;
    }

    public T get(int index) {
        // Throws IndexOutOfBoundsException unless 0 <= index < size, so empty slots are never
        // read.
        Objects.checkIndex(index, size);
        var physicalIndex = head + index;
        if (physicalIndex >= elements.length) {
            physicalIndex -= elements.length;
        }
        return elementAt(physicalIndex);
    }

    public T getFirst() {
        if (size == 0) {
            throw new NoSuchElementException("queue is empty");
        }
        return elementAt(head);
    }
    public T getLast() {
        if (size == 0) {
            throw new NoSuchElementException("queue is empty");
        }
        return get(size - 1);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Keeps the current capacity; only the contents and positions are reset.
     */
    public void clear() {
        Arrays.fill(elements, null);
        this.head = 0;
        this.size = 0;
    }

    private void grow() {
        var newElements = new Object[elements.length << 1];
        // Copy from head to the end of the array first, then the wrapped part,
        // so the new buffer is contiguous from index 0.
        var tailLen = Math.min(size, elements.length - head);
        System.arraycopy(elements, head, newElements, 0, tailLen);
        // With capacity 8, head 6 and size 8, this copies two elements from slots 6 and 7, then
        // six from slot 0.
        System.arraycopy(elements, 0, newElements, tailLen, size - tailLen);
        this.elements = newElements;
        this.head = 0;
    }

    @SuppressWarnings("unchecked")
    private T elementAt(int physicalIndex) {
        return (T) elements[physicalIndex];
    }
}
