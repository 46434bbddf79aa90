/*
 * Caches one BaseRequestListService per class, built by reflection on first request. Later calls
 * get the cached instance even when they pass another Session.
 */
package zalsaLix.driverbooker.api;

import java.util.HashMap;
import java.util.Map;

import zalsaLix.driverbooker.api.request.BaseRequestListService;
import zalsaLix.driverbooker.session.Session;

/**
 * Keeps one request list service of each class, made with the session of the first call, until
 * shutdown at logout.
 */
public class SingletonServiceFactory {
    private static final Map<Class<?>, BaseRequestListService> services = new HashMap<>();

    public static synchronized <T extends BaseRequestListService> T getService(Class<T> serviceClass, Session session) {
        BaseRequestListService service = services.get(serviceClass);
        if (service == null) {
            try {
                // The class needs a public constructor taking exactly a Session; a missing or
                // throwing one ends as IllegalStateException.
                service = serviceClass.getConstructor(Session.class).newInstance(session);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + serviceClass.getSimpleName(), e);
            }
            services.put(serviceClass, service);
        }
        // The cast is checked, and it holds because each value was stored under its own class.
        return serviceClass.cast(service);
    }

    public static synchronized void shutdown() {
        services.clear();
    }
}
