/*
 * Keeps one stream's received fragments as a list of intervals sorted by start key. Each interval
 * covers consecutive keys and holds its payload pieces in key order. add finds a fragment's place
 * by binary search and joins it to a neighbour when the keys touch and no message boundary lies
 * between them. Callers then remove intervals that hold both a beginning and an end fragment, or
 * drop intervals by predicate with retain.
 */
package com.github.tallanex.sctp.receive;

import com.github.tallanex.sctp.packet.DataFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

final class IntervalList<K extends ReassemblyKey<K>> {

    /**
     * Sorted by start key, which the binary search in partitionPoint depends on.
     */
    final ArrayList<Interval<K>> intervals;

    IntervalList() {
        this.intervals = new ArrayList<>();
    }

    boolean isEmpty() {
        return intervals.isEmpty();
    }

    /**
     * Returns the index of the interval that now holds the fragment. Example: with intervals 1..2
     * (no end) and 4..5 (no beginning), a middle fragment with key 3 merges both into one interval
     * 1..5 and returns 0.
     */
    int add(K key, DataFragment data) {
        int idx = partitionPoint(intervals, key);

        boolean extendLeft = false;
        if (idx > 0) {
            var left = intervals.get(idx - 1);
            // Joining left needs the left interval to end exactly one key before this one and
            // still lack its end fragment, and the new fragment must not begin a message, so
            // pieces of separate messages never join.
            extendLeft = left.end.next().equals(key) && !left.hasEnd && !data.isBeginning();
        }

        boolean extendRight = false;
        if (idx < intervals.size()) {
            var right = intervals.get(idx);
            extendRight = key.next().equals(right.start) && !right.hasBeginning && !data.isEnd();
        }

        // Both neighbours touch the key, so the right interval is folded into the left, with the
        // new payload placed between the two.
        if (extendLeft && extendRight) {
            var right = intervals.remove(idx);
            var left = intervals.get(idx - 1);
            left.end = right.end;
            left.hasEnd = right.hasEnd;
            left.payload.addLast(data.payload());
            left.payload.addAll(right.payload);
            return idx - 1;
        } else if (extendLeft) {
            var left = intervals.get(idx - 1);
            left.end = key;
            left.hasEnd = data.isEnd();
            left.payload.addLast(data.payload());

            return idx - 1;
        } else if (extendRight) {
            var right = intervals.get(idx);
            right.start = key;
            right.hasBeginning = data.isBeginning();
            if (data.isBeginning()) {
                // The payload protocol id comes from the beginning fragment, so it is replaced
                // only when that fragment arrives.
                right.ppid = data.ppid();
            }
            right.payload.addFirst(data.payload());

            return idx;
        } else {
            // No neighbour can be joined, so the fragment becomes a one-key interval at its sorted
            // position.
            var newInterval = new Interval<>(key, key,
                    data.isBeginning(), data.isEnd(), data.ppid(),
                    data.payload());
            intervals.add(idx, newInterval);

            return idx;
        }
    }

    /**
     * Returns and removes the interval at idx only when it holds both its beginning and its end;
     * an index past the end yields null.
     */
    Interval<K> popIfComplete(int idx) {
        if (idx < intervals.size() && intervals.get(idx).hasBeginning && intervals.get(idx).hasEnd) {
            return intervals.remove(idx);
        } else {
            return null;
        }
    }

    /**
     * Only the first interval, the one with the lowest key, is examined. Returns null if the list
     * is empty, if that interval is incomplete, or if the predicate rejects it.
     */
    Interval<K> popFrontIfCompleteAnd(Predicate<Interval<K>> predicate) {
        if (intervals.isEmpty()) {
            return null;
        }
        var interval = intervals.getFirst();
        if (interval.hasBeginning && interval.hasEnd && predicate.test(interval)) {
            return intervals.remove(0);
        } else {
            return null;
        }
    }

    /**
     * Removes every interval the predicate rejects and returns the summed lengths of their payload
     * pieces.
     */
    int retain(Predicate<Interval<K>> predicate) {
        var bytesRemoved = 0;
        var iterator = intervals.iterator();
        while (iterator.hasNext()) {
            var interval = iterator.next();
            if (!predicate.test(interval)) {
                for (var part : interval.payload) {
                    bytesRemoved += part.length;
                }

                iterator.remove();
            }
        }

        return bytesRemoved;
    }

    // Index of the first interval whose start is not less than the key.
    private static <K extends ReassemblyKey<K>> int partitionPoint(List<Interval<K>> list, K key) {
        var low = 0;
        var high = list.size();
        while (low < high) {
            // The unsigned shift halves the sum without turning negative if low + high overflows
            // int.
            var mid = (low + high) >>> 1;
            if (list.get(mid).start.compareTo(key) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

}
