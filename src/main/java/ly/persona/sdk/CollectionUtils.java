/*
 * Null-safe helpers that check whether a List, Collection, Map or SparseArray is empty and fetch a
 * list's first element. A null container is treated as empty everywhere.
 */
package ly.persona.sdk;

import android.util.SparseArray;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CollectionUtils {

    /**
     * Also returns null when the first element itself is null, so the two cases cannot be told
     * apart.
     */
    public static <T> T firstOrNull(List<T> list) {
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    public static <F> boolean isEmpty(SparseArray<? extends F> sparseArray) {
        return sparseArray == null || sparseArray.size() == 0;
    }

    public static <F> boolean isNotEmpty(SparseArray<? extends F> sparseArray) {
        return !isEmpty(sparseArray);
    }

    public static <F> boolean isEmpty(Collection<? extends F> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <F> boolean isNotEmpty(Collection<? extends F> collection) {
        return !isEmpty(collection);
    }

    /**
     * Key and value types must share the common bound F for this overload to apply.
     */
    public static <F> boolean isEmpty(Map<? extends F, ? extends F> stringStringMap) {
        return stringStringMap == null || stringStringMap.isEmpty();
    }

    public static <F> boolean isNotEmpty(Map<? extends F, ? extends F> stringStringMap) {
        return !isEmpty(stringStringMap);
    }
}
