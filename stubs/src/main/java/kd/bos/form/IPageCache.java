// Stand-in for the host platform: the page cache of an open form.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    /** Makes the changes made so far lasting (the host may keep them apart until then). */
    void saveChanges();
}
