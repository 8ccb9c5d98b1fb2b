package kd.bos.workflow.engine.billconv;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the bill conversion rules (source bill to target bill) kept by the host platform.
 */
public class BillConvertHelper {

    /**
     * Entity number of the platform's conversion rule table; every query in this class reads it.
     */
    private static final String ENTITY_CONVERTRULE = "botp_convertrule";

    private BillConvertHelper() {
    }

    /**
     * Enabled conversion rules from one bill to another, rule id to rule name, in rule number order.
     */
    public static Map<String, LocaleString> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        // LinkedHashMap keeps the row order of the query's "number" sort; an empty result gives an
        // empty map.
        Map<String, LocaleString> rules = new LinkedHashMap<>();
        QFilter[] filters = new QFilter[] { new QFilter("source", "=", sourceEntityNumber),
                new QFilter("target", "=", targetEntityNumber), new QFilter("enabled", "=", Boolean.TRUE) };
        // Only id and name are fetched; the last argument orders the rows by rule number.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_CONVERTRULE, "id,name", filters, "number");
        for (DynamicObject row : rows) {
            rules.put(row.getString("id"), new LocaleString(row.getString("name")));
        }
        return rules;
    }
}
