/*
 * Defines the one-method contract that every comparison-operator parser implements: it takes the
 * left and right operands of a condition plus a type converter and returns whether the condition
 * holds. Two default helpers turn an operand into a list, whether the operand is a List, a
 * comma-separated String or any other object.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@FunctionalInterface
public interface CompareTypeParser {

    /**
     * 比较类型语法解析
     * @param left 条件的左参数
     * @param right 条件的右参数
     * @param converter 类型转换器
     * @return 返回的布尔类型
     */
    boolean parser(Object left, Object right, TypeConverter converter);

    /**
     * Each List element becomes its toString() text, and a String that contains a comma is split
     * on commas, so "1,2" gives ["1","2"]. That split result comes from Arrays.asList and is
     * fixed-size. A null operand or null element throws NullPointerException.
     */
    default List<String> transforStrList(Object o) {
        List<String> resultList = new ArrayList<>();
        if (o instanceof List) {
            for (Object i :(List<Object>)o) {
                resultList.add(i.toString());
            }
        } else {
            if (o instanceof String) {
                String oString = o.toString();
                if (oString.contains(",")) {
                    resultList = Arrays.asList(oString.split(","));
                } else {
                    resultList.add(oString);
                }
            } else {
                resultList.add(o.toString());
            }
        }
        return resultList;
    }

    /**
     * A List operand comes back as the same instance with its elements untouched, unlike
     * transforStrList. Strings and other objects are turned into a list the same way as there.
     */
    default List<Object> transforObjectList(Object o) {
        List<Object> resultList = new ArrayList<>();
        if (o instanceof List) {
            return (List<Object>)o;
        } else {
            if (o instanceof String) {
                String oString = o.toString();
                if (oString.contains(",")) {
                    resultList = Arrays.asList(oString.split(","));
                } else {
                    resultList.add(oString);
                }
                return resultList;
            } else {
                resultList.add(o.toString());
                return resultList;
            }
        }
    }
}
