/*
 * Null-tolerant helpers for collections, maps and array adapters: null counts as empty wherever
 * emptiness or a count is asked, and joining is delegated to StringUtils.makeString.
 */
package com.welviro.sdk.util;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean hasItems(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean hasItems(Map<?, ?> m) {
        return m != null && !m.isEmpty();
    }

    public static int itemCount(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    /**
     * A new, mutable list of the given items.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // Arrays.asList is fixed-size, hence the copy; listOf() with no items gives an empty list.
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * The list itself when it is an ArrayList, else a copy; null stays null.
     */
    public static <T> ArrayList<T> asArrayList(Collection<T> c) {
        if (c == null || c instanceof ArrayList) {
            return (ArrayList<T>) c;
        }
        return new ArrayList<>(c);
    }

    /**
     * One list holding the items of each non-null list, in order.
     */
    @SafeVarargs
    public static <T> List<T> mergedList(Collection<? extends T>... lists) {
        List<T> result = new ArrayList<>();
        for (Collection<? extends T> list : lists) {
            if (list != null) {
                // Null lists are skipped, e.g. [1, 2], null, [3] gives [1, 2, 3].
                result.addAll(list);
            }
        }
        return result;
    }

    public static String toCommaDelimitedString(Collection<?> items) {
        // No space follows the comma: [1, 2, 3] becomes 1,2,3.
        return StringUtils.makeString(items, ",");
    }

    /**
     * Replaces the adapter's items; null leaves it empty.
     */
    public static <T> void setArrayAdapterItems(ArrayAdapter<T> adapter, Collection<? extends T> items) {
        // Notification is turned off so clear and addAll don't each notify; notifyDataSetChanged
        // then sends one change and turns automatic notification back on.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        if (items != null) {
            adapter.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }
}
