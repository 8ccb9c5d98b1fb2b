package kd.bos.workflow.engine.impl.el.comparetype;

import java.util.List;

import de.odysseus.el.misc.TypeConverter;

/**
 * 任一属于: at least one left value is among the right values.
 */
public class AnyBelongCompareTypeParserImpl extends AbstractMultiCompareTypeParser {

    /**
     * The right is split like the left. Either side empty gives false, and duplicates do not
     * matter.
     */
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        List<String> range = items(right);
        for (String v : items(left)) {
            if (range.contains(v)) {
                return true;
            }
        }
        return false;
    }
}
