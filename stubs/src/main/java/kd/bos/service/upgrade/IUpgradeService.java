// Stand-in for the host platform: a step the host runs before and after an upgrade's SQL.
package kd.bos.service.upgrade;

import java.util.Map;

public interface IUpgradeService {
    Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName);

    Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName);
}
