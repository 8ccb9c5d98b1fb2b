// Stand-in for the host platform: clouds of the developer portal (bos_devportal_bizapp.bizcloud
// -> bos_devportal_bizcloud: id, number, name).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudServiceHelp {

    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id,bizcloud",
            new QFilter[]{new QFilter("id", "=", appId)});
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
