// Stand-in for the host platform: a field shown to users (has a caption).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {
    LocaleString getDisplayName();
}
