/*
 * register installs one callback, trying the HUD event first and the world-render END event
 * second, and records success so later calls do nothing. The proxy's invocation handler turns each
 * callback into one sample. sampleWorldFrame measures the gap between consecutive callbacks, and
 * readFrameBudget supplies a budget refreshed every 60 frames. Failures after registration are
 * swallowed, so sampling cannot throw into the render path.
 */
package com.fentaria.core;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.logging.Logger;

/**
 * Installs a Fabric client per-frame callback via reflection, without a compile-time dependency on
 * a specific Fabric rendering API. Each callback measures the time since the previous frame and
 * feeds it, with the frame budget read reflectively from AdaptivePerformanceController, to the
 * frame pressure sampling.
 */
public final class WorldRenderFrameSampler {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    /**
     * Used when reading the budget fails; 16.667 ms is one frame at 60 frames per second.
     */
    private static final double FALLBACK_FRAME_BUDGET_MS = 16.667D;

    /**
     * Zero until the first callback; each callback replaces it, so a frame time is the gap between
     * two callbacks.
     */
    private static volatile long lastFrameStartNanos;

    private static volatile boolean registered;
    private static volatile Field frameBudgetField;
    /**
     * Plain fields touched only inside readFrameBudget; the countdown starts at 0, so the first
     * call reads the budget at once.
     */
    private static double cachedFrameBudgetMs = FALLBACK_FRAME_BUDGET_MS;
    private static int budgetRefreshCountdown;

    private WorldRenderFrameSampler() {
    }

    /**
     * Synchronized together with the registered flag so repeated or concurrent calls install at
     * most one callback; if neither event is found nothing is marked and a later call tries again.
     */
    public static synchronized void register() {
        if (registered) return;
        ClassLoader loader = WorldRenderFrameSampler.class.getClassLoader();
        if (tryRegister(loader, "net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback", "EVENT")) {
            registered = true;
            LOG.info("Nitwit frame-time sampling enabled via HUD render callback.");
            return;
        }
        if (tryRegister(loader, "net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents", "END")) {
            registered = true;
            LOG.info("Nitwit frame-time sampling enabled via world-render callback.");
            return;
        }
        LOG.warning("Nitwit could not find a supported Fabric render callback; frame-time adaptation is unavailable on this API version.");
    }

    /**
     * Accepts only a static field whose generic type has exactly one interface type argument, the
     * callback type; any exception, such as a missing class or field, yields false.
     */
    private static boolean tryRegister(ClassLoader loader, String eventClassName, String fieldName) {
        try {
            Class<?> eventClass = Class.forName(eventClassName, true, loader);
            Field field = eventClass.getField(fieldName);
            Object event = field.get(null);
            if (event == null) return false;
            Type fieldType = field.getGenericType();
            if (!(fieldType instanceof ParameterizedType parameterized)) return false;
            Type[] arguments = parameterized.getActualTypeArguments();
            if (arguments.length != 1 || !(arguments[0] instanceof Class<?> callbackType) || !callbackType.isInterface()) return false;

            Method register = null;
            for (Method method : event.getClass().getMethods()) {
                // isAssignableFrom lets a register method whose parameter erases to Object still
                // match the callback type.
                if (method.getName().equals("register") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(callbackType)) {
                    register = method;
                    break;
                }
            }
            if (register == null) return false;
            // Implement the event's callback interface with a dynamic proxy.
            InvocationHandler handler = WorldRenderFrameSampler::invokeCallback;
            // The proxy is defined in the callback interface's own class loader, which can see
            // that interface.
            Object callback = Proxy.newProxyInstance(
                    callbackType.getClassLoader(), new Class<?>[] { callbackType }, handler);
            register.invoke(event, callback);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Handles any callback interface; primitive return types get a zero value. */
    private static Object invokeCallback(Object proxy, Method method, Object[] args) {
        // Object methods are answered directly and do not count as frames, so hashing or printing
        // the callback leaves timing untouched.
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                case "toString" -> "NitwitFrameSampler";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> args != null && args.length == 1 && proxy == args[0];
                default -> null;
            };
        }
        sampleWorldFrame();
        Class<?> returnType = method.getReturnType();
        // A primitive return needs a non-null value or the proxy call fails with
        // NullPointerException; void and object returns get null.
        if (returnType == Boolean.TYPE) return false;
        if (returnType == Byte.TYPE) return (byte) 0;
        if (returnType == Short.TYPE) return (short) 0;
        if (returnType == Integer.TYPE) return 0;
        if (returnType == Long.TYPE) return 0L;
        if (returnType == Float.TYPE) return 0.0F;
        if (returnType == Double.TYPE) return 0.0D;
        if (returnType == Character.TYPE) return '\0';
        return null;
    }

    private static void sampleWorldFrame() {
        long now = System.nanoTime();
        long previous = lastFrameStartNanos;
        lastFrameStartNanos = now;
        // The first callback only records a start time.
        if (previous <= 0L) return;
        long elapsed = now - previous;
        // Gaps over five seconds, such as a paused game, are dropped, but the start time has
        // already moved on.
        if (elapsed <= 0L || elapsed > 5_000_000_000L) return;
        try {
            AdaptivePerformanceController.sampleFrame(elapsed, readFrameBudget());
        } catch (Throwable ignored) {
            // Rendering instrumentation must never interfere with a frame.
        }
    }

    private static double readFrameBudget() {
        // The budget is re-read only every 60 frames.
        if (--budgetRefreshCountdown > 0) return cachedFrameBudgetMs;
        budgetRefreshCountdown = 60;
        try {
            Field field = frameBudgetField;
            if (field == null) {
                // The Field is looked up once and cached; setAccessible lets it be read even if it
                // is not public.
                field = AdaptivePerformanceController.class.getDeclaredField("frameBudgetMs");
                field.setAccessible(true);
                frameBudgetField = field;
            }
            double budget = field.getDouble(null);
            // A budget outside 8 to 250 ms, the range FramePressureController also accepts, keeps
            // the previous cached value.
            if (Double.isFinite(budget) && budget >= 8.0D && budget <= 250.0D) {
                cachedFrameBudgetMs = budget;
            }
        } catch (Throwable ignored) {
            // Any reflection failure resets the cache to the 60 fps budget until the next refresh
            // 60 frames later.
            cachedFrameBudgetMs = FALLBACK_FRAME_BUDGET_MS;
        }
        return cachedFrameBudgetMs;
    }
}
