// Stand-in for the host platform: turns a filter grid's rows into a QFilter on an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qfilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** Builds the filter; rows join left to right with their and/or (brackets are not kept). */
    public void buildFilter(boolean ignoreInvalid) {
        qfilter = null;
        if (condition == null) {
            return;
        }
        String logic = "0";
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter f = toFilter(row);
            if (f == null) {
                continue;
            }
            if (qfilter == null) {
                qfilter = f;
            } else if ("1".equals(logic)) {
                qfilter = qfilter.or(f);
            } else {
                qfilter = qfilter.and(f);
            }
            logic = row.getLogic();
        }
    }

    private QFilter toFilter(SimpleFilterRow row) {
        if (row.getFieldName() == null || type.findProperty(row.getFieldName().split("\\.")[0]) == null
                && !row.getFieldName().contains(".")) {
            return null;
        }
        List<Object> values = new ArrayList<>();
        for (SimpleFilterRow.FilterValue v : row.getValue()) {
            values.add(v.getValue());
        }
        Object first = values.isEmpty() ? null : values.get(0);
        String field = row.getFieldName();
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        switch (cp) {
            case "contains":
                return new QFilter(field, "like", "%" + first + "%");
            case "notcontains":
                return new QFilter(field, "not like", "%" + first + "%");
            case "startswith":
                return new QFilter(field, "like", first + "%");
            case "endswith":
                return new QFilter(field, "like", "%" + first);
            case "empty":
                return new QFilter(field, "=", QEmptyValue.value);
            case "notempty":
                return new QFilter(field, "!=", QEmptyValue.value);
            case "in":
            case "not in":
                return new QFilter(field, cp, values);
            default:
                // a plain operator of QFilter: =, !=, >, >=, <, <=, like, not like, is null, is not null
                return new QFilter(field, cp, first);
        }
    }

    public QFilter getQFilter() {
        return qfilter;
    }
}
