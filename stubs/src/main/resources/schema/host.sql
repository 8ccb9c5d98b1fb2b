-- Host stand-in data: the administrator and the root organisation the start signs in with.
MERGE INTO t_org_org (fid, fnumber, fparentid, flongnumber, fenable, fmasterid) KEY (fid) VALUES (100000, '100000', 0, '100000', '1', 100000);
MERGE INTO t_org_org_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES ('org100000zh', 100000, 'zh_CN', '总部');
MERGE INTO t_org_org_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES ('org100000en', 100000, 'en_US', 'Head office');
MERGE INTO t_org_viewschema (fid, fnumber, ftreetype, fisdefault) KEY (fid) VALUES (1, '01', '01', '1');
MERGE INTO t_org_structure (fid, forgid, fparentid, fviewid, flongnumber, flevel) KEY (fid) VALUES (1, 100000, 0, 1, '100000', 1);
MERGE INTO t_sec_user (fid, fnumber, fusername, fenable, fusertype) KEY (fid) VALUES (1, 'administrator', 'administrator', '1', '1');
MERGE INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) KEY (fpkid) VALUES ('user1zh', 1, 'zh_CN', '管理员');
MERGE INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) KEY (fpkid) VALUES ('user1en', 1, 'en_US', 'Administrator');
MERGE INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fisincharge, fispartjob, fsuperiorid) KEY (fentryid) VALUES (11, 1, 1, 100000, '1', '0', 0);
CREATE TABLE IF NOT EXISTS t_bas_immapping (FIMTypeID INT, FUserID BIGINT, FOpenID VARCHAR(255));
-- A second user with a phone and accounts on the cloud hub (open id, work circle), DingTalk (IM type 2) and WeLink (5).
MERGE INTO t_sec_user (fid, fnumber, fusername, fenable, fusertype, fphone, fuseropenid, feid) KEY (fid) VALUES (9, 'demo', 'demo', '1', '1', '13800000009', 'yzj9', 'eid9');
MERGE INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) KEY (fpkid) VALUES ('user9zh', 9, 'zh_CN', '演示'), ('user9en', 9, 'en_US', 'Demo');
MERGE INTO t_bas_immapping (FIMTypeID, FUserID, FOpenID) KEY (FIMTypeID, FUserID) VALUES (2, 9, 'dd9'), (5, 9, 'wl9');
-- The form pages of the user bill: its PC and mobile bill forms.
MERGE INTO t_meta_formdesign (fid, fnumber, fmodeltype, fentityid) KEY (fid) VALUES ('bos_user', 'bos_user', 'BillFormModel', 'bos_user'), ('bos_usermob', 'bos_usermob', 'MobileBillFormModel', 'bos_user');
