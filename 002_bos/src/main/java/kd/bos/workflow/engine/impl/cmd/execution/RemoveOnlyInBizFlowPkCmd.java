/*
 * Filters a map of business key to entity, dropping entities whose active executions are all
 * business-flow processes and returning the rest as a list. Keys from the map are queried in
 * batches against t_wf_execution. handleResult records a per-key marker for each row, and
 * afterHandlerRet builds the result from the markers once all rows are seen.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * 过滤掉只存在业务流流程的单据，返回其余单据
 */
public class RemoveOnlyInBizFlowPkCmd extends AbstractBatchQueryCmd<Collection<ExtendedDataEntity>> {

    /**
     * Holds the constructor's notInCacheEntitys map; its keys drive the batches and its values are
     * what gets returned.
     */
    private Map<String,ExtendedDataEntity> inCacheEntitys;

    //1：存在审批流类型，2：只存在业务流类型
    private Map<String,String> onlyBizFlow = null;

    public RemoveOnlyInBizFlowPkCmd(Map<String,ExtendedDataEntity> notInCacheEntitys) {
        this.inCacheEntitys = notInCacheEntitys;
        this.onlyBizFlow = new HashMap<>();
    }

    @Override
    protected void handleResult(Collection<ExtendedDataEntity> ret, Row r) {
        String pk = r.getString("pk");
        String pType = r.getString("pType");
        // An AuditFlow row always sets "1", and a BizFlow row sets "2" only when no marker exists.
        // Any audit row therefore wins regardless of row order: BizFlow then AuditFlow gives "1",
        // and AuditFlow then BizFlow stays "1".
        if (ModelType.AuditFlow.name().equalsIgnoreCase(pType)) {
            onlyBizFlow.put(pk,"1");
        } else if (ModelType.BizFlow.name().equalsIgnoreCase(pType)){
            if (onlyBizFlow.get(pk) == null){
                onlyBizFlow.put(pk,"2");
            }
        }
    }

    @Override
    protected void afterHandlerRet(Collection<ExtendedDataEntity> ret) {
        Iterator<Map.Entry<String, ExtendedDataEntity>> iter = this.inCacheEntitys.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry<String, ExtendedDataEntity> entry = iter.next();

            // An entity is kept unless its key is marked "2". Keys with no active execution rows
            // have no marker and are kept.
            if (!(this.onlyBizFlow.get(entry.getKey()) != null && "2".equalsIgnoreCase(this.onlyBizFlow.get(entry.getKey())))) {
                ret.add(this.inCacheEntitys.get(entry.getKey()));
            }
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        Object [] params = new Object[subList.size()];
        int i = 0;
        for (String t : subList) {
            params[i] = t;
            i++;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select FBUSINESSKEY pk,FPROCESSTYPE pType from t_wf_execution").append(" where ").append(" FBUSINESSKEY in (");
        int length = subList.size();
        for (int i=0; i<length; i++) {
            sb.append(" ?");
            if (i != length - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        // Only active executions count toward the classification.
        sb.append(" and FISACTIVE = '1' ");
        return sb.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        return this.inCacheEntitys.keySet();
    }

    @Override
    protected Collection<ExtendedDataEntity> createRet() {
        return new ArrayList<>();
    }
}
