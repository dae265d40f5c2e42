package com.fentaria;

import com.fentaria.core.AdaptivePerformanceController;
import com.fentaria.core.TickMonitor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Attaches the tick timers to the loader's lifecycle events entirely by reflection.
 * registerTickEvent reads a static event field and takes the callback interface from the field's
 * single generic type argument. It then builds a dynamic proxy whose calls, apart from the Object
 * methods, drive TickMonitor start or end. On the client, the end call also goes on to
 * AdaptivePerformanceController. A one-argument register method accepting the callback is searched
 * for, first on the field's declared raw type and then on the event's runtime class. Any failure
 * is logged and swallowed, so a missing event class only disables that hook.
 */
final class FabricEventBridge {
    private static final Logger LOG = Logger.getLogger("Nitwit");

    private FabricEventBridge() {
    }

    static void registerTickEvent(String eventClass, String fieldName, boolean client, boolean start) {
        try {
            Class<?> owner = Class.forName(eventClass, true, FabricEventBridge.class.getClassLoader());
            Field field = owner.getField(fieldName);
            Object event = field.get(null);
            Type type = field.getGenericType();
            if (!(type instanceof ParameterizedType)) {
                throw new IllegalStateException("Lifecycle event field is not parameterized: " + fieldName);
            }
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // For a field typed Event<StartTick>, args is [StartTick]; a wildcard or type variable
            // is rejected here.
            if (args.length != 1 || !(args[0] instanceof Class<?>)) {
                throw new IllegalStateException("Unable to resolve callback interface for " + fieldName);
            }
            Class<?> callbackType = (Class<?>) args[0];
            if (!callbackType.isInterface()) {
                throw new IllegalStateException("Expected callback interface for " + fieldName);
            }

            InvocationHandler handler = (proxy, method, invocationArgs) -> {
                String name = method.getName();
                // Object methods are answered directly so that the proxy behaves as an ordinary
                // object in the event's collections and logs.
                if ("toString".equals(name) && method.getParameterCount() == 0) {
                    return "Nitwit lifecycle callback " + fieldName;
                }
                if ("hashCode".equals(name) && method.getParameterCount() == 0) {
                    return System.identityHashCode(proxy);
                }
                if ("equals".equals(name) && method.getParameterCount() == 1) {
                    // Equality is identity: a proxy equals only itself.
                    return proxy == (invocationArgs == null ? null : invocationArgs[0]);
                }
                // The first argument is the tick source (server or client instance), which end()
                // ignores and the client tick hands on. It is null when the callback takes no
                // arguments.
                Object sourceObject = invocationArgs != null && invocationArgs.length > 0 ? invocationArgs[0] : null;
                if (start) {
                    (client ? TickMonitor.CLIENT : TickMonitor.SERVER).start();
                } else {
                    (client ? TickMonitor.CLIENT : TickMonitor.SERVER).end(sourceObject, client);
                    if (client) AdaptivePerformanceController.onClientTick(sourceObject);
                }
                // Returns null, which fits callback methods declared void.
                return null;
            };
            // Uses the callback interface's own class loader so the proxy class can see that
            // interface.
            Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType}, handler);
            Method register = null;
            Class<?> eventClassLoaded = (Class<?>) ((ParameterizedType) type).getRawType();
            // The parameter must accept the callback type; an erased generic parameter such as
            // Object also matches.
            for (Method method : eventClassLoaded.getMethods()) {
                if ("register".equals(method.getName())
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(callbackType)) {
                    register = method;
                    break;
                }
            }
            if (register == null) {
                for (Method method : event.getClass().getMethods()) {
                    if ("register".equals(method.getName())
                            && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isAssignableFrom(callbackType)) {
                        register = method;
                        break;
                    }
                }
            }
            if (register == null) {
                throw new NoSuchMethodException("No compatible register method for " + fieldName);
            }
            // After this call the event owns the proxy and invokes it on every matching tick.
            register.invoke(event, callback);
            LOG.fine("Registered lifecycle event " + eventClass + "." + fieldName);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Could not register optional tick diagnostics hook "
                    + eventClass + "." + fieldName + "; Nitwit will continue without this hook.", t);
        }
    }
}
