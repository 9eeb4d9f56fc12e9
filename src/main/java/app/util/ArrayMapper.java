package app.util;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Filters, searches and maps arrays and lists with one function type.
 */
public final class ArrayMapper {

    private ArrayMapper() {
    }

    public static <T> List<T> filter(final T[] items, final Function1<T, Boolean> predicate) {
        final List<T> result = new ArrayList<>();
        for (final T item : items) {
            if (predicate.invoke(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T> T find(final T[] items, final Function1<T, Boolean> predicate) {
        for (final T item : items) {
            if (predicate.invoke(item)) {
                return item;
            }
        }
        return null;
    }

    public static <T, R> List<R> map(final T[] items, final Function1<T, R> mapper) {
        final List<R> result = new ArrayList<>(items.length);
        for (final T item : items) {
            result.add(mapper.invoke(item));
        }
        return result;
    }

    public static <T> int countMatching(final T[] items, final Function1<T, Boolean> predicate) {
        return filter(items, predicate).size();
    }

    public static <T> boolean anyMatch(final T[] items, final Function1<T, Boolean> predicate) {
        return find(items, predicate) != null;
    }

    public static <T> boolean any(final List<T> items, final Function1<T, Boolean> predicate) {
        for (final T item : items) {
            if (predicate.invoke(item)) {
                return true;
            }
        }
        return false;
    }
}
