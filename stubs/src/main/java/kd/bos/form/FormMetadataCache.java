// Stand-in for the host platform: form configuration cache, from the entity metadata files.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    /** The form's configuration; its caption is the entity's display name, else the form id. */
    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, id -> {
            FormConfig config = new FormConfig();
            config.setFormId(id);
            LocaleString caption = null;
            if (EntityMetadataCache.exists(id)) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(id);
                caption = type.getDisplayName();
            }
            config.setCaption(caption != null ? caption : new LocaleString(id));
            return config;
        });
    }
}
