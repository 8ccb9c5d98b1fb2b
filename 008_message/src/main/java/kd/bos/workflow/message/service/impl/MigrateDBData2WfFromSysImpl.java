package kd.bos.workflow.message.service.impl;

public class MigrateDBData2WfFromSysImpl {
}
