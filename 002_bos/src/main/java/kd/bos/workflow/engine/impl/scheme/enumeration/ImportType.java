/*
 * Scheme import modes, chosen from a string by exact match on the constant name; null or any other
 * text gives DONOTHING.
 */
package kd.bos.workflow.engine.impl.scheme.enumeration;

/**
 * 方案导入类型
 */
public enum ImportType {
    DONOTHING,
    // 增量导入
    CREATE,
    // 覆盖导入
    COVER;

    /**
     * The match is case-sensitive, so "create" or "Cover" also fall through to DONOTHING.
     */
    public static ImportType getImportType(String type) {
        if (CREATE.toString().equals(type)) {
            return CREATE;
        }else if (COVER.toString().equals(type)) {
            return COVER;
        }
        return DONOTHING;
    }

}
