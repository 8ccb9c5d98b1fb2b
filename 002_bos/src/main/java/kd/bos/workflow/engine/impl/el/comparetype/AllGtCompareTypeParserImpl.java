package kd.bos.workflow.engine.impl.el.comparetype;

import java.util.List;

import de.odysseus.el.misc.TypeConverter;

/**
 * 全部大于: every left value is greater than the right number (an empty left is false).
 */
public class AllGtCompareTypeParserImpl extends AbstractMultiCompareTypeParser {

    /**
     * Unlike a plain "for all", an empty left is false. "5,8" against 4 is true; against 5 it is
     * false.
     */
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        List<String> values = items(left);
        if (values.isEmpty()) {
            return false;
        }
        for (String v : values) {
            if (compareNumber(v, right, converter) <= 0) {
                return false;
            }
        }
        return true;
    }
}
