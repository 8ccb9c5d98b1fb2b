// Stand-in for the host platform: makes a java.text.Format from a user's format settings.
package kd.bos.entity.format;

import java.text.Format;

public interface IFormat {
    Format getFormat(FormatObject formatObject);
}
