/*
 * Collects ordered key-value pairs and renders them as a URL query string. add and addAll append,
 * keeping duplicates; get returns the first case-insensitive match; toQueryString UTF-8 encodes
 * each complete pair.
 */
package ly.persona.sdk.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.CollectionUtils;

public final class QueryParams<K, V> {
    /**
     * getParams returns this list itself, so changes made through it affect this object.
     */
    private final List<Param> params = new ArrayList<>();

    public List<Param> getParams() {
        return params;
    }

    public void add(K key, V value) {
        this.params.add(new Param(key, value));
    }

    public void addAll(QueryParams<K, V> queryParams) {
        if (queryParams != null && !CollectionUtils.isEmpty(queryParams.getParams())) {
            List<Param> params = queryParams.getParams();
            this.params.addAll(params);
        }
    }

    public V get(K key) {
        V value = null;
        for (Param param : params) {
            // Keys match by toString() ignoring case, e.g. "UserId" finds "userid"; the first
            // match wins and no match yields null.
            if ((param.key).toString().equalsIgnoreCase(key.toString())) {
                value = (V) param.value;
                break;
            }
        }
        return value;
    }

    public final String toQueryString() {
        StringBuilder params = new StringBuilder();
        if (CollectionUtils.isNotEmpty(this.params)) {
            params.append("?");
            K key;
            for (Param p : this.params) {
                // Pairs with a null key or null value are skipped, so they leave no separator
                // behind.
                if (p != null && (key = p.key) != null && p.value != null) {
                    try {
                        params.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(p.value), "UTF-8")).append("&");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (params.length() != 0) {
                // Drops the trailing '&'; if every pair was skipped it drops the '?' instead,
                // giving an empty string.
                params.deleteCharAt(params.length() - 1);
            }
        }

        return params.toString();
    }

    public int size() {
        return params.size();
    }

    public final class Param {
        K key;
        V value;

        Param(K k, V v) {
            this.key = k;
            this.value = v;
        }
    }
}
