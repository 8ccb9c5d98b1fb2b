/*
 * Coordinates writing one shared, derived value of a process instance when several transactions
 * finish at about the same time. When a command context closes or fails, insertOrCacheValue runs
 * in a new transaction and computes the value with the subclass's calculateValue. The first
 * transaction to set the block state under the distributed lock becomes the writer: it writes its
 * own value, then writes every value the others queued, then clears queue and state under the same
 * lock. Other transactions queue their non-empty, not-yet-queued value, or write it directly if
 * the writer has already released. The cacheKey scopes the lock, block state and queue.
 */
package kd.bos.workflow.util.concurrent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 表实体只允许执行线程更新最终结果，一些字段如果为了方便查看需要同时修改
 * 同时并发修改的情境
 * 类似流程实体的当前处理人，如果同一事务中进行了多次修改
 * 需要保障更新时，为最终事务内修改的结果
 */
public abstract class AbstractConcurrentInfoHandler implements CommandContextCloseListener, IConcurrentInfoHandler {

    private static Log logger = LogFactory.getLog(AbstractConcurrentInfoHandler.class);


    /**
     * Shared by all handlers of one instance; it names the block state, the blocked-item queue and
     * the distributed lock.
     */
    private String cacheKey;
    
    
    protected ExecutionEntity execution;
    
    /**
     * Extra data for subclasses; the two-argument constructor leaves it null, the three-argument
     * one substitutes an empty map for null.
     */
    protected Map<String, Object> params;

    /**
     * 多个线程同时处理流程实例中的信息时同步更新
     * @param cacheKey
     * @param execution
     */
    public AbstractConcurrentInfoHandler(String cacheKey,ExecutionEntity execution){
        this.cacheKey = cacheKey;
        this.execution = execution;
    }

    public AbstractConcurrentInfoHandler(String cacheKey, ExecutionEntity execution, Map<String, Object> params) {
        this.cacheKey = cacheKey;
        this.execution = execution;
        if (params == null) {
            params = new HashMap<>();
        }

        this.params = params;
    }
    
    /**
     * Called after the command context closes; closeFailure does the same, so the value is pushed
     * whether the command succeeded or failed.
     */
    @Override
    public void closed(CommandContext commandContext) {
        insertOrCacheValue(commandContext);
    }


    /**
     * 执行数据库插入
     * @param ctx
     */
    protected void insertOrCacheValue(CommandContext ctx){

        CommandExecutor commandExecutor = ctx.getProcessEngineConfiguration().getCommandExecutor();
        // Runs the update in its own new transaction so it commits independently of the context
        // that is closing.
        CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
        commandExecutor.execute(commandConfig, new Command<Void>(){

            @Override
            public Void execute(CommandContext commandContext) {
                boolean isUpdateInstance = false;
                try {
                    logger.info(String.format("执行并发更新：%s,%s",cacheKey, execution.getId()));

                    String value ;
                    // If another transaction already holds the block state, this one only queues
                    // its value (or writes it, if that transaction has released the block since).
                    if(!WfCacheHelper.exsitBlockState(cacheKey)){

                        // 先加锁计算
                        try (DLock lock=updateLock()) {
                            // The block state is checked again after the lock is taken because
                            // another transaction may have set it since the first check; if the
                            // lock is not obtained within the wait, this transaction does not
                            // become the writer.
                            if(lock.tryLock(6000L) && !WfCacheHelper.exsitBlockState(cacheKey)){
                                WfCacheHelper.setBlockState(cacheKey,"bolcking");
                                // 该事务锁定更新实例数据
                                isUpdateInstance = true;
                            }
                        }

                        // 计算值
                        value = calculateValue(commandContext);
                        // Only the writer writes directly here; a non-writer falls to the queue
                        // branch below.
                        if(isUpdateInstance){
                            insertToDB(value,commandContext);

                            // 更新实例后
                            // 如果缓存中不是空则更新
                            // The queue is drained and released under the lock that queuing
                            // takes, so no value is queued between the last empty read and the
                            // removal.
                            try (DLock lock=updateLock()) {
                                lock.lock();
                                int i = 0;
                                // Each queued value is passed to insertToDB in the order it is
                                // read from the queue, under the lock that queuing also takes.
                                while((value = WfCacheHelper.getBlockedItem(cacheKey))!=null){
                                    logger.info(String.format("更新队列中信息%s", value));

                                    // A 16th queued item aborts with WFException; the outer catch
                                    // then writes this transaction's freshly calculated value, and
                                    // finally clears queue and state.
                                    if(++i>15){
                                        throw new WFException(WFErrorCode.concurrentUpdateError(),String.format(ResManager.loadKDString("从队列中获取15次+还没有空，当前队列%s","AbstractConcurrentInfoHandler_2","bos-wf-engine"), WfUtils.listToString(WfCacheHelper.getBlockQueueValus(cacheKey),",")));
                                    }
                                    insertToDB(value,commandContext);
                                }
                                // 更新后清除缓存中的值
                                WfCacheHelper.removeBlockQueue(cacheKey);

                                WfCacheHelper.removeBlockState(cacheKey);
                            }
                        }else if(WfUtils.isNotEmpty(value)
                                && !WfCacheHelper.getBlockQueueValus(cacheKey).contains(value)){

                            // 其他事务，加入阻塞队列中等待更新
                            logger.info(String.format("计算结果为%s",value));
                            queueOrInsert(value,commandContext);
                        }
                    }else{
                        // 其他事务，加入阻塞队列中等待更新
                        if(WfUtils.isNotEmpty(value = calculateValue(commandContext))
                                && !WfCacheHelper.getBlockQueueValus(cacheKey).contains(value)){

                            logger.info(String.format("计算结果为%s",value));

                            queueOrInsert(value,commandContext);
                        }
                    }

                    logger.info(String.format("队列中已经存在计算结果%s",value));
                }catch (Exception e){
                    // On any error the value is recalculated and written directly, so the instance
                    // still gets a value; a second failure is only logged.
                    try {
                        insertToDB(calculateValue(commandContext),commandContext);

                    }catch (Exception ee){
                        logger.error(String.format("异常后重新计算缓存数据又出错 %s",WfUtils.getExceptionStacktrace(ee)));

                    }
                    logger.error(String.format("计算并发更新数据出错 %s",WfUtils.getExceptionStacktrace(e)));
                }finally {
                    // 清除该阻塞的缓存
                    if(isUpdateInstance){
                        WfCacheHelper.removeBlockQueue(cacheKey);

                        WfCacheHelper.removeBlockState(cacheKey);
                    }
                }
                return null;
            }
        });
    }


    /**
     * Queues the value for the writer while the block state is still held; once the writer has
     * released it, the value is written here instead. Both run under the writer's lock, so the
     * writer cannot drop a value queued after its last read.
     */
    private void queueOrInsert(String value, CommandContext commandContext) {
        try (DLock lock=updateLock()) {
            lock.lock();
            // Checked under the lock, so the writer cannot release between this check and the
            // queue write.
            if (WfCacheHelper.exsitBlockState(cacheKey)) {
                WfCacheHelper.setBlockedItem(cacheKey,value);
            } else {
                insertToDB(value,commandContext);
            }
        }
    }


    /** The lock under which the writer is chosen, drains and releases, and other values are queued. */
    private DLock updateLock() {
        // Building the lock name from cacheKey makes every handler with the same key serialize on
        // the same lock.
        return DLock.create(String.format("wf/updateConcurrentData/%s",cacheKey),ResManager.loadKDString("更新并发数据","AbstractConcurrentInfoHandler_1","bos-wf-engine")).fastMode();
    }


    /**
     * 关闭上下文环境
     *
     * @param commandContext
     */
    @Override
    public void closing(CommandContext commandContext) {

    }

    /**
     * 会话flush后
     *
     * @param commandContext
     */
    @Override
    public void afterSessionsFlush(CommandContext commandContext) {

    }

    /**
     * 执行失败的回调方法
     *
     * @param commandContext
     */
    @Override
    public void closeFailure(CommandContext commandContext) {
        // Failure takes the same path as a normal close.
        insertOrCacheValue(commandContext);
    }
}
