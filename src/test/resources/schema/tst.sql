-- Test data: the test bill of the bill relation tests in the host's form list.
MERGE INTO t_meta_formdesign (fid, fnumber, fmodeltype, fentityid) KEY (fid) VALUES ('tst_bizbilla', 'tst_bizbilla', 'BillFormModel', 'tst_bizbilla');
