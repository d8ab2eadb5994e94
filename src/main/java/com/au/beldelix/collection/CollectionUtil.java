package com.au.beldelix.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Null-safe helpers for collections: a null collection or map counts as empty.
 */
public final class CollectionUtil {

    public interface Predicate<T> {
        boolean test(T item);
    }

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * The first element, or null for a null or empty list.
     */
    public static <T> T first(List<T> list) {
        return isEmpty(list) ? null : list.get(0);
    }

    public static <T> T getFirst(List<T> list) {
        return first(list);
    }

    /**
     * The last element, or null for a null or empty list.
     */
    public static <T> T getLast(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    /**
     * The first element the predicate accepts, or null.
     */
    public static <T> T find(Collection<T> collection, Predicate<? super T> predicate) {
        if (collection != null) {
            for (T item : collection) {
                if (predicate.test(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static <T> T findFirst(Collection<T> collection, Predicate<? super T> predicate) {
        return find(collection, predicate);
    }

    /**
     * Removes, in place, every element the predicate accepts. True if any was removed.
     */
    public static <T> boolean removeIf(Collection<T> collection, Predicate<? super T> predicate) {
        boolean removed = false;
        if (collection != null) {
            for (Iterator<T> iterator = collection.iterator(); iterator.hasNext(); ) {
                if (predicate.test(iterator.next())) {
                    iterator.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * Adds to dest, in order, the elements of src the predicate accepts, and returns how many.
     */
    public static <T> int filter(Collection<T> dest, Collection<? extends T> src, Predicate<? super T> predicate) {
        int count = 0;
        if (src != null) {
            for (T item : src) {
                if (predicate.test(item)) {
                    dest.add(item);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * As filter, but tells only whether anything was added.
     */
    public static <T> boolean addAllMatching(Collection<T> dest, Collection<? extends T> src, Predicate<? super T> predicate) {
        return filter(dest, src, predicate) > 0;
    }

    public static boolean contains(int[] array, int value) {
        if (array != null) {
            for (int item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A set that may be used from several threads at once.
     */
    public static <T> Set<T> newSet() {
        return Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
    }
}
