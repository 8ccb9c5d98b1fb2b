// Stand-in for the host platform: a shared cache region (values, hashes by type, sets and lists; in memory here).
package kd.bos.cache;

import java.util.Map;

public interface DistributeSessionlessCache {
    void put(String key, String value);

    void put(String key, String value, int timeoutSeconds);

    String get(String key);

    void remove(String key);

    void remove(String[] keys);

    boolean contains(String key);

    /** Hash entries of a type. */
    void put(String type, String key, String value);

    void put(String type, String key, String value, int timeoutSeconds);

    void put(String type, Map<String, String> values);

    String get(String type, String key);

    /** The hash values of a type for the keys, in the keys' order. */
    java.util.List<String> get(String type, String[] keys);

    Map<String, String> getAll(String type);

    void remove(String type, String key);

    void remove(String type, String[] keys);

    void removeType(String type);

    void addToSet(String key, String[] values);

    void addToSet(String key, String[] values, int timeoutSeconds);

    String[] getSetValues(String key);

    void removeSetValues(String key, String[] values);

    void addList(String key, String[] values);

    String[] getList(String key);

    int getListLength(String key);

    String getListObject(String key, int index);

    void removeListObject(String key, int index);
}
