package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the expression extensions (wf_expressionext).
 */
public class ExtExpressionPropUtil {

    private ExtExpressionPropUtil() {
    }

    /** The parse class configured for the extension with the number; null when there is none. */
    public static String getPraseClassByNumber(String number) {
        // The lookup is by number only. When no row matches, the result is null instead of an
        // exception.
        DynamicObject row = QueryServiceHelper.queryOne("wf_expressionext", "parseclass",
                new QFilter[] { new QFilter("number", "=", number) });
        return row == null ? null : row.getString("parseclass");
    }
}
