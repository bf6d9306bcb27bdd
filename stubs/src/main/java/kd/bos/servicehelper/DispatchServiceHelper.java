package kd.bos.servicehelper;

import java.lang.reflect.Method;

/**
 * Stand-in for the platform: calls a method of another app's service, here the class
 * kd.CLOUD.APP.service.NAME-without-its-leading-I + "Impl".
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> service = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName.substring(1) + "Impl");
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException(serviceName + " has no " + methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
