// Stand-in for the host platform: calls a method of a named service of an app, in this process.
package kd.bos.login.service;

public class DispatchServiceHelper {

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, args);
    }
}
