// Stand-in for the host platform: apps of the developer portal (bos_formmeta: id, number,
// bizappid; bos_devportal_bizapp: id, number, name, bizcloud).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", new QFilter[]{new QFilter("number", "=", formNumber)});
        return form == null ? null : form.getString("bizappid");
    }

    public static DynamicObject getBizAppByFormID(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", new QFilter[]{new QFilter("id", "=", formId)});
        if (form == null || form.getString("bizappid") == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id,number,name,bizcloud",
            new QFilter[]{new QFilter("id", "=", form.getString("bizappid"))});
    }
}
