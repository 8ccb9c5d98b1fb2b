// Stand-in for the host platform: hands out in-memory caches by region.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    /**
     * Regions here live only in this process's memory, so values are not shared between servers or
     * kept across restarts, unlike the platform's distributed cache, which is backed by a shared
     * store that all nodes see.
     */
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFileCache tempFiles = new MemTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }

    static final class MemCache implements DistributeSessionlessCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Map<String, Long> expiry = new ConcurrentHashMap<>();

        public void put(String key, String value) {
            expiry.remove(key);
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        public void put(String key, String value, int timeoutSeconds) {
            put(key, value);
            if (timeoutSeconds > 0 && value != null) {
                expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
            }
        }

        public String get(String key) {
            Long until = expiry.get(key);
            if (until != null && until < System.currentTimeMillis()) {
                remove(key);
                return null;
            }
            return values.get(key);
        }

        public void remove(String key) {
            values.remove(key);
            expiry.remove(key);
            sets.remove(key);
            lists.remove(key);
        }

        public void remove(String[] keys) {
            for (String k : keys) {
                remove(k);
            }
        }

        public boolean contains(String key) {
            return get(key) != null || hashes.containsKey(key) || sets.containsKey(key) || lists.containsKey(key);
        }

        private final Map<String, Map<String, String>> hashes = new ConcurrentHashMap<>();
        private final Map<String, java.util.Set<String>> sets = new ConcurrentHashMap<>();
        private final Map<String, java.util.List<String>> lists = new ConcurrentHashMap<>();

        public void put(String type, String key, String value) {
            Map<String, String> h = hashes.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
            if (value == null) {
                h.remove(key);
            } else {
                h.put(key, value);
            }
        }

        /**
         * timeoutSeconds is ignored in this stub, so hash entries written this way never expire,
         * whereas the platform's cache drops them once the timeout passes.
         */
        public void put(String type, String key, String value, int timeoutSeconds) {
            put(type, key, value);
        }

        public void put(String type, Map<String, String> values) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                put(type, e.getKey(), e.getValue());
            }
        }

        public String get(String type, String key) {
            Map<String, String> h = hashes.get(type);
            return h == null ? null : h.get(key);
        }

        public java.util.List<String> get(String type, String[] keys) {
            java.util.List<String> out = new java.util.ArrayList<>();
            for (String k : keys) {
                out.add(get(type, k));
            }
            return out;
        }

        public Map<String, String> getAll(String type) {
            Map<String, String> h = hashes.get(type);
            return h == null ? new java.util.HashMap<>() : new java.util.HashMap<>(h);
        }

        public void remove(String type, String key) {
            Map<String, String> h = hashes.get(type);
            if (h != null) {
                h.remove(key);
            }
        }

        public void remove(String type, String[] keys) {
            for (String k : keys) {
                remove(type, k);
            }
        }

        public void removeType(String type) {
            hashes.remove(type);
        }

        public void addToSet(String key, String[] values) {
            sets.computeIfAbsent(key, k -> java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>()))
                    .addAll(java.util.Arrays.asList(values));
        }

        /**
         * timeoutSeconds is ignored here too, so the set never expires, unlike the platform's
         * cache, which expires it after the timeout.
         */
        public void addToSet(String key, String[] values, int timeoutSeconds) {
            addToSet(key, values);
        }

        public String[] getSetValues(String key) {
            java.util.Set<String> s = sets.get(key);
            if (s == null) {
                return new String[0];
            }
            synchronized (s) {
                return s.toArray(new String[0]);
            }
        }

        public void removeSetValues(String key, String[] values) {
            java.util.Set<String> s = sets.get(key);
            if (s != null) {
                s.removeAll(java.util.Arrays.asList(values));
            }
        }

        public void addList(String key, String[] values) {
            lists.computeIfAbsent(key, k -> java.util.Collections.synchronizedList(new java.util.ArrayList<>()))
                    .addAll(java.util.Arrays.asList(values));
        }

        public String[] getList(String key) {
            java.util.List<String> l = lists.get(key);
            if (l == null) {
                return new String[0];
            }
            synchronized (l) {
                return l.toArray(new String[0]);
            }
        }

        public int getListLength(String key) {
            java.util.List<String> l = lists.get(key);
            return l == null ? 0 : l.size();
        }

        public String getListObject(String key, int index) {
            java.util.List<String> l = lists.get(key);
            synchronized (l == null ? this : l) {
                return l == null || index < 0 || index >= l.size() ? null : l.get(index);
            }
        }

        public void removeListObject(String key, int index) {
            java.util.List<String> l = lists.get(key);
            if (l != null) {
                synchronized (l) {
                    if (index >= 0 && index < l.size()) {
                        l.remove(index);
                    }
                }
            }
        }
    }

    static final class MemTempFileCache implements TempFileCache {
        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        /**
         * timeoutSeconds is ignored in this stub, so saved bytes stay in memory for the life of
         * the process, whereas the platform's temp file cache removes the file after the timeout.
         */
        public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
            try {
                String url = "tempfile/" + kd.bos.id.ID.genStringId() + "/" + fileName;
                files.put(url, in.readAllBytes());
                return url;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public InputStream getInputStream(String url) {
            byte[] b = files.get(url);
            return b == null ? null : new ByteArrayInputStream(b);
        }
    }
}
