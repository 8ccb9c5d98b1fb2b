// Stand-in for the host platform: cache of prompt words (kept in memory).
package kd.bos.dataentity.resource.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PromptWordCacheNew {
    private static final Map<String, String> WORDS = new ConcurrentHashMap<>();

    /** The text in a language; with no translation kept, the source text. */
    public String getPromptWord(String srcText, String resId, String language, String project) {
        String v = WORDS.get(resId + "/" + language + "/" + project);
        return v != null ? v : srcText;
    }

    public String get(String key) {
        return WORDS.get(key);
    }

    public void put(String key, String value) {
        WORDS.put(key, value);
    }

    public void clear() {
        WORDS.clear();
    }
}
