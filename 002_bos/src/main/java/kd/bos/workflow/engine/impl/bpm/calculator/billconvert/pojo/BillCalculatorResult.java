/*
 * A result starts from createInstance, is filled by a calculator with target bills, per-bill
 * operations, state and log lines, and is then read back through the getters and the two static
 * state checks. Bill ids are kept as strings whatever type is passed in. The two target maps are
 * final and handed out live, so callers add to them in place, either through the getters or
 * through the add methods.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * What a bill calculation found: the target bills (entity number to bill ids) with the operation
 * to run on each, the executions to close, how the bills were reached, and whether the flow
 * waits ("blocking") or just goes on as usual ("nativeContinue").
 */
public class BillCalculatorResult implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String STATE_BLOCKING = "blocking";
    public static final String STATE_NATIVECONTINUE = "nativeContinue";

    /**
     * Copied from the context's type at creation; no setter changes it afterwards.
     */
    private String calculatorType;
    private Long executionId;
    private String state;
    private String conversionType;
    private boolean scuess;
    /**
     * Not transient, so a stored exception is serialized along with the result.
     */
    private Exception exception;
    /**
     * Keyed by entity number; each set keeps insertion order and holds no duplicates.
     */
    private final Map<String, Set<String>> targetBills = new HashMap<>();
    private final Map<String, String> targetBillsOperation = new HashMap<>();
    /**
     * Transient, so after serialization and reading back this list is null.
     */
    private transient List<ExecutionEntity> originalExecutions;
    private final StringBuilder logInfo = new StringBuilder();

    /**
     * Accepts a null context or execution, leaving the type or execution id null; the first log
     * line then reads "bill calculation null for execution null".
     */
    public static BillCalculatorResult createInstance(BillCalculatorCtx context, ExecutionEntity execution) {
        BillCalculatorResult result = new BillCalculatorResult();
        result.calculatorType = context == null ? null : context.getType();
        result.executionId = execution == null ? null : execution.getId();
        result.logInfo(String.format("bill calculation %s for execution %s", result.calculatorType, result.executionId));
        return result;
    }

    /**
     * Null-safe: a null result, or a state never set, gives false from both checks, so an unset
     * state counts as neither blocking nor native continue.
     */
    public static boolean isBlocking(BillCalculatorResult result) {
        return result != null && STATE_BLOCKING.equals(result.state);
    }

    public static boolean isNativeContinue(BillCalculatorResult result) {
        return result != null && STATE_NATIVECONTINUE.equals(result.state);
    }

    /**
     * A null entity number or pk is ignored without error. The pk is stored through
     * String.valueOf, so Long 1001 and String "1001" become one entry in that entity's set.
     */
    public void addTargetBill(String entityNumber, Object pk) {
        if (entityNumber == null || pk == null) {
            return;
        }
        targetBills.computeIfAbsent(entityNumber, k -> new LinkedHashSet<>()).add(String.valueOf(pk));
    }

    /**
     * Keyed by the pk string alone, not by entity, so the same id under two entities shares one
     * operation, and a later call overwrites the earlier one; a null operation is stored as given.
     */
    public void addTargetBillOperation(Object pk, String operation) {
        if (pk != null) {
            targetBillsOperation.put(String.valueOf(pk), operation);
        }
    }

    /**
     * Separates entries with a newline and puts none before the first, so adding "a" then "b"
     * gives "a", a line break, then "b".
     */
    public void logInfo(String info) {
        if (logInfo.length() > 0) {
            logInfo.append('\n');
        }
        logInfo.append(info);
    }

    public String getLogInfo() {
        return logInfo.toString();
    }

    public Map<String, Set<String>> getTargetBills() {
        return targetBills;
    }

    public Map<String, String> getTargetBillsOperation() {
        return targetBillsOperation;
    }

    public List<ExecutionEntity> getOriginalExecutions() {
        return originalExecutions;
    }

    public void setOriginalExecutions(List<ExecutionEntity> originalExecutions) {
        this.originalExecutions = originalExecutions;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getConversionType() {
        return conversionType;
    }

    public void setConversionType(String conversionType) {
        this.conversionType = conversionType;
    }

    public boolean isScuess() {
        return scuess;
    }

    public void setScuess(boolean scuess) {
        this.scuess = scuess;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        // Leaves out the log, the exception and the success flag; getLogInfo returns the log.
        return String.format("BillCalculatorResult[type=%s, state=%s, conversion=%s, targets=%s]", calculatorType, state,
                conversionType, targetBills);
    }
}
