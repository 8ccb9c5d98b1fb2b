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

-- Lines of a mobile bill summary template (read by the bill relation card).
CREATE TABLE IF NOT EXISTS t_wf_mbillsumarycfgentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL DEFAULT 0,
  fseq INT NOT NULL DEFAULT 0,
  fshowcontent VARCHAR(500) NOT NULL DEFAULT ' '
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

-- business event centre
-- Preset parameter: the most finished event jobs and event logs one clean-up run deletes (DeleteFinishedEvtJobCmd).
INSERT INTO t_wf_confcenter (fid, fkey, fvalue) VALUES (2000000000000000001, 'deleteEventClosedJobMaxCount', '1000');
-- Preset inner services of the event centre (their numbers are the job handler types) and the forms that configure them.
INSERT INTO t_meta_formdesign (fid, fnumber) VALUES ('evt_automsg', 'evt_automsg'), ('evt_customexecop', 'evt_customexecop'), ('evt_pluginscfg', 'evt_pluginscfg');
INSERT INTO t_evt_service (fid, fnumber, fname, finnerservice, fconfig) VALUES
  (2000000000000000011, 'event-send-message', '发送消息', '1', 'evt_automsg'),
  (2000000000000000012, 'customevent-execute-operation', '执行操作', '1', 'evt_customexecop'),
  (2000000000000000013, 'event-execute-plugin', '执行插件', '1', 'evt_pluginscfg'),
  (2000000000000000014, 'event-start-process', '触发流程', '1', NULL);
