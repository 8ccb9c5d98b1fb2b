package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

/**
 * 任一小于: at least one left value is less than the right number.
 */
public class AnyLtCompareTypeParserImpl extends AbstractMultiCompareTypeParser {

    /**
     * Stops at the first match, so later items are not converted. An empty left is false.
     */
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        for (String v : items(left)) {
            if (compareNumber(v, right, converter) < 0) {
                return true;
            }
        }
        return false;
    }
}
