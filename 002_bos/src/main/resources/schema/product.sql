-- Product tables that the given SQL reads or writes and that no entity covers.

-- Receivers of historic messages (updated when a user's messages are handed over).
CREATE TABLE IF NOT EXISTS t_wf_himsgreceiver (
  fid BIGINT NOT NULL PRIMARY KEY,
  fmessageid BIGINT NOT NULL DEFAULT 0,
  freceiverid BIGINT NOT NULL DEFAULT 0
);

-- Third-party approval records, printed together with the approval records.
CREATE TABLE IF NOT EXISTS t_wf_trdhicomment (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey VARCHAR(100) NOT NULL DEFAULT ' ',
  fprocinstid BIGINT NOT NULL DEFAULT 0,
  ftaskid BIGINT NOT NULL DEFAULT 0,
  factivityid VARCHAR(100) NOT NULL DEFAULT ' ',
  fstep INT NOT NULL DEFAULT 0,
  ftype VARCHAR(50) NOT NULL DEFAULT ' ',
  fownerid BIGINT NOT NULL DEFAULT 0,
  fsourcesystem VARCHAR(100) NOT NULL DEFAULT ' ',
  fgroupid BIGINT NOT NULL DEFAULT 0,
  ftime TIMESTAMP NULL,
  fresultnumber VARCHAR(100) NOT NULL DEFAULT ' ',
  fbizidentifykey VARCHAR(100) NOT NULL DEFAULT ' ',
  fdecisiontype VARCHAR(50) NOT NULL DEFAULT ' ',
  fusernameformatter VARCHAR(255) NOT NULL DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_wf_trdhicomment_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL DEFAULT 0,
  flocaleid VARCHAR(20) NOT NULL DEFAULT ' ',
  fassignee VARCHAR(255) NOT NULL DEFAULT ' ',
  factivityname VARCHAR(255) NOT NULL DEFAULT ' ',
  fmessage CLOB NULL,
  fresultname VARCHAR(255) NOT NULL DEFAULT ' ',
  ftrustname VARCHAR(255) NOT NULL DEFAULT ' ',
  fsubactivityname VARCHAR(255) NOT NULL DEFAULT ' '
);

-- Archive table of engine event logs, emptied by the scheduled clean-up.
CREATE TABLE IF NOT EXISTS t_wf_evtlog_r3 (
  fid BIGINT NOT NULL PRIMARY KEY
);

-- A resource keeps its default content on the main table as well as per language.
ALTER TABLE t_wf_gebytearray ADD COLUMN IF NOT EXISTS fcontent CLOB;

-- Multi-language fields whose default-language text the given SQL also reads from the main table.
ALTER TABLE t_wf_execution ADD COLUMN IF NOT EXISTS fname VARCHAR(255);
ALTER TABLE t_wf_execution ADD COLUMN IF NOT EXISTS fentrabillname VARCHAR(255);
ALTER TABLE t_wf_execution ADD COLUMN IF NOT EXISTS factivityname VARCHAR(255);
ALTER TABLE t_wf_execution ADD COLUMN IF NOT EXISTS fsubject VARCHAR(500);
ALTER TABLE t_wf_participantmodel ADD COLUMN IF NOT EXISTS factivityname VARCHAR(255);
ALTER TABLE t_wf_hitaskinst ADD COLUMN IF NOT EXISTS fassignee VARCHAR(255);
ALTER TABLE t_wf_hiactinst ADD COLUMN IF NOT EXISTS fassignee VARCHAR(255);

-- The bill relation card template in the host's form list: the card template page's chooser lists it by its fixed id,
-- and picking it loads it by its number.
MERGE INTO t_meta_formdesign (fid, fnumber) KEY (fid) VALUES ('1M=9GUOBIYOA', 'bpm_billrelation_cardtpl');
MERGE INTO t_meta_formdesign_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES
  ('cardtplzh', '1M=9GUOBIYOA', 'zh_CN', '关联单据卡片模板'), ('cardtplen', '1M=9GUOBIYOA', 'en_US', 'Bill relation card template');

-- message centre
-- Preset event "a message was read" and its subscription: the event-centre service that runs an
-- event plug-in runs SetChannelMsgReadStatePlugin, which marks circulation messages read on the cloud hub.
MERGE INTO t_evt_service (fid, fnumber, fname, finnerservice) KEY (fid) VALUES (1900000000000002101, 'event-execute-plugin', 'Execute plug-in', '1');
MERGE INTO t_evt_event (fid, fnumber, fname) KEY (fid) VALUES (1900000000000002102, 'msg_setreadstate', 'Message read');
MERGE INTO t_evt_subscription (fid, fnumber, fevent, feventnumber, fservice, fstatus, fserviceconfig) KEY (fid) VALUES (1900000000000002103, 'msg_setreadstate_channel', 1900000000000002102, 'msg_setreadstate', 1900000000000002101, '1', '{"type":"java","value":"kd.bos.workflow.message.formplugin.SetChannelMsgReadStatePlugin"}');
-- Preset DingTalk and WeLink channels (off until configured and enabled in the channel editor), each with its channel handler.
MERGE INTO t_msg_channel (fid, fnumber, fcategory, fmobileapp, fserviceclass, fenable) KEY (fid) VALUES (1900000000000002111, 'dingding', 'mobileApp', 'dingding', 'kd.bos.workflow.engine.msg.handler.DingdingServiceHandler', '0');
MERGE INTO t_msg_channel_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES ('msgch2111zh', 1900000000000002111, 'zh_CN', '钉钉');
MERGE INTO t_msg_channel_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES ('msgch2111en', 1900000000000002111, 'en_US', 'DingTalk');
MERGE INTO t_msg_channel (fid, fnumber, fcategory, fmobileapp, fserviceclass, fenable) KEY (fid) VALUES (1900000000000002112, 'welink', 'mobileApp', 'welink', 'kd.bos.workflow.engine.msg.handler.WeLinkServiceHandler', '0');
MERGE INTO t_msg_channel_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES ('msgch2112zh', 1900000000000002112, 'zh_CN', '微联');
MERGE INTO t_msg_channel_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES ('msgch2112en', 1900000000000002112, 'en_US', 'WeLink');
-- Preset cloud-hub channels (off until set up, no public account yet), under the ids that switch one off when the other is enabled.
MERGE INTO t_msg_channel (fid, fnumber, fcategory, fmobileapp, fmobileappconfig, fenable) KEY (fid) VALUES (475756772099906560, 'yunzhijia', 'mobileApp', 'cloudHub', '[]', '0');
MERGE INTO t_msg_channel (fid, fnumber, fcategory, fmobileapp, fmobileappconfig, fserviceclass, fenable) KEY (fid) VALUES (788906877554546688, 'yunzhijiaeco', 'mobileApp', 'cloudHub', '[]', 'kd.bos.workflow.engine.msg.handler.YunzhijiaEcologyServiceHandler', '0');
MERGE INTO t_msg_channel_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES
  ('msgch0560zh', 475756772099906560, 'zh_CN', '云之家'), ('msgch0560en', 475756772099906560, 'en_US', 'CloudHub'),
  ('msgch8688zh', 788906877554546688, 'zh_CN', '云之家生态'), ('msgch8688en', 788906877554546688, 'en_US', 'CloudHubEcology');

-- business event centre
-- Preset parameter: the most finished event jobs and event logs one clean-up run deletes (DeleteFinishedEvtJobCmd).
MERGE INTO t_wf_confcenter (fid, fkey, fvalue) KEY (fid) VALUES (2000000000000000001, 'deleteEventClosedJobMaxCount', '1000');
-- Preset inner services of the event centre (their implementation is the job handler type) with the forms that
-- configure them; the plug-in service is the one the message centre presets, given its config form here.
MERGE INTO t_meta_formdesign (fid, fnumber) KEY (fid) VALUES ('evt_automsg', 'evt_automsg'), ('evt_customexecop', 'evt_customexecop'), ('evt_pluginscfg', 'evt_pluginscfg');
MERGE INTO t_evt_service (fid, fnumber, fname, finnerservice, fconfig, fimplementation) KEY (fid) VALUES
  (2000000000000000011, 'event_send_message', 'Send message', '1', 'evt_automsg', 'event-send-message'),
  (2000000000000000012, 'customevent_execute_operation', 'Execute operation', '1', 'evt_customexecop', 'customevent-execute-operation'),
  (1900000000000002101, 'event_execute_plugin', 'Execute plug-in', '1', 'evt_pluginscfg', 'event-execute-plugin'),
  (2000000000000000014, 'event_start_process', 'Start process', '1', NULL, 'event-start-process');
