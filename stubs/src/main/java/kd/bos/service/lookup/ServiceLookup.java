// Stand-in for the host platform: which app serves an app's services. Every app runs in this one
// process, so an app serves itself.
package kd.bos.service.lookup;

public class ServiceLookup {
    public static String getServiceAppId(String appId) {
        return appId;
    }
}
