package kd.bos.workflow.engine.impl.el.comparetype;

import java.util.List;

import de.odysseus.el.misc.TypeConverter;

/**
 * 全部等于: every left value equals the right value (an empty left is false).
 */
public class AllEqualCompareTypeParserImpl extends AbstractMultiCompareTypeParser {

    /**
     * Text equality, not numeric: right 5 against item "5.0" is false. A null right becomes the
     * text "null".
     */
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        List<String> values = items(left);
        String expected = String.valueOf(right).trim();
        if (values.isEmpty()) {
            return false;
        }
        for (String v : values) {
            if (!v.equals(expected)) {
                return false;
            }
        }
        return true;
    }
}
