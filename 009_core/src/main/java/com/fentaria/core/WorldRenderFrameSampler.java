/*
 * Times the interval between consecutive Fabric world-render events and passes each interval,
 * together with a frame budget, to AdaptivePerformanceController.sampleFrame. register() tries two
 * event locations in turn. For each, it builds a dynamic proxy for the event's listener interface
 * and hands it to the event's one-argument register method. Each listener call reaches
 * invokeCallback, which takes a sample, while the frame budget comes from a reflectively read
 * controller field that is cached between reads.
 */
package com.fentaria.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Measures world-render frames between high-level Fabric world-render events.
 * The event interface is read reflectively so the same class works with more
 * than one Fabric world-render API shape.
 */
public final class WorldRenderFrameSampler {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    /**
     * Used until a valid budget has been read, and kept whenever a read fails or gives an
     * out-of-range value.
     */
    private static final double FALLBACK_FRAME_BUDGET_MS = 16.667;
    /**
     * Zero means no frame has started yet, so the first event sets the start time without
     * sampling.
     */
    private static volatile long lastFrameStartNanos;
    private static volatile boolean registered;
    private static volatile Field frameBudgetField;
    private static double cachedFrameBudgetMs = FALLBACK_FRAME_BUDGET_MS;
    /**
     * Plain fields, read and written only by readFrameBudget.
     */
    private static int budgetRefreshCountdown;

    private WorldRenderFrameSampler() {}

    /**
     * The lock and the registered flag turn later calls into no-ops after a success; when every
     * candidate fails, registered stays false and a later call tries again.
     */
    public static synchronized void register() {
        if (registered) return;
        for (String[] candidate : new String[][]{
                {"net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents", "START_MAIN"},
                {"net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents", "START"}
        }) {
            try {
                ClassLoader loader = WorldRenderFrameSampler.class.getClassLoader();
                Field eventField = Class.forName(candidate[0], true, loader).getField(candidate[1]);
                // The listener interface is learned from the field's generic Event type argument,
                // so a raw or differently shaped field is skipped.
                if (!(eventField.getGenericType() instanceof ParameterizedType type)) continue;
                Type[] args = type.getActualTypeArguments();
                if (args.length != 1 || !(args[0] instanceof Class<?> listener) || !listener.isInterface()) continue;
                Object event = eventField.get(null);
                Object callback = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener},
                        (proxy, method, callbackArgs) -> invokeCallback(proxy, method, callbackArgs));
                // Picks the first public one-argument register method that accepts the listener
                // type.
                Method register = Arrays.stream(((Class<?>) type.getRawType()).getMethods())
                        .filter(m -> m.getName().equals("register"))
                        .filter(m -> m.getParameterCount() == 1)
                        .filter(m -> m.getParameterTypes()[0].isAssignableFrom(listener))
                        .findFirst().orElse(null);
                if (register == null) continue;
                register.invoke(event, callback);
                registered = true;
                LOG.info("Nitwit frame sampling registered through Fabric " + candidate[0] + "." + candidate[1] + ".");
                return;
            } catch (ClassNotFoundException | NoSuchFieldException ignored) {
                // Another supported Fabric world-render API shape will be tried.
            } catch (Throwable t) {
                // Failures other than a missing class or field are logged at FINE, and the next
                // candidate is still tried.
                LOG.log(Level.FINE, "Could not register Nitwit frame sampling with " + candidate[0] + "." + candidate[1], t);
            }
        }
        LOG.warning("Nitwit could not find a compatible Fabric world-render event. Adaptive settings and tick-pressure monitoring remain enabled, but client frame-time sampling is unavailable on this API build.");
    }

    private static Object invokeCallback(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // Object methods are answered here without sampling, so calls such as hashCode or equals
        // never count as a frame.
        if (method.getDeclaringClass() == Object.class) {
            return switch (name) {
                case "toString" -> "NitwitWorldRenderFrameSampler";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> args != null && args.length == 1 && proxy == args[0];
                default -> null;
            };
        }
        sampleWorldFrame();
        return null;
    }

    private static void sampleWorldFrame() {
        long now = System.nanoTime();
        long previous = lastFrameStartNanos;
        lastFrameStartNanos = now;
        // For example, events at 1,000,000 and 17,667,000 ns give an interval of 16,667,000 ns
        // passed to the controller.
        if (previous <= 0L) return;
        AdaptivePerformanceController.sampleFrame(now - previous, readFrameBudget());
    }

    private static double readFrameBudget() {
        // The countdown starts at 0, so the first call reads the field; the next 60 calls return
        // the cached value, which means the field is read on 1 call in every 61.
        if (budgetRefreshCountdown-- > 0) return cachedFrameBudgetMs;
        budgetRefreshCountdown = 60;
        try {
            Field field = frameBudgetField;
            if (field == null) {
                field = AdaptivePerformanceController.class.getDeclaredField("frameBudgetMs");
                field.setAccessible(true);
                frameBudgetField = field;
            }
            double value = field.getDouble(null);
            // Only finite values from 8 to 250 ms replace the cache; anything else leaves the
            // previous budget in place.
            if (Double.isFinite(value) && value >= 8.0 && value <= 250.0) cachedFrameBudgetMs = value;
        } catch (Throwable ignored) {
            // Keep the last known budget. Frame sampling must never disturb rendering.
        }
        return cachedFrameBudgetMs;
    }
}
