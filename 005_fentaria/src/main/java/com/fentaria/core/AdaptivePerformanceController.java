/*
 * Measures frame times and steps client graphics options down or back up in response. The game's
 * frame hooks call onFrameStart and then onFrameEnd, which feed frame durations into a shared
 * FramePressureController. Every fifth client tick, onClientTick finds the options and world by
 * reflection and combines frame pressure with heap pressure into one level from 0 to 3. It then
 * adjusts one of the four settings, taking them in turn. Each SettingSlot remembers the user's
 * value, and every setting is written back when the world goes away, changes, or the feature is
 * switched off.
 */
package com.fentaria.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Client-side adaptive graphics manager.
 *
 * <p>The controller reads option controls reflectively on client ticks, remembers
 * the user's values, temporarily lowers render distance, entity distance, particles
 * and (with a local server) simulation distance under frame, heap or server tick
 * pressure, and restores those values as pressure falls.  Members are discovered
 * by name.</p>
 */
public final class AdaptivePerformanceController {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    private static final NitwitConfig CONFIG = NitwitConfig.get();
    private static final FramePressureController PRESSURE = new FramePressureController(CONFIG);

    private static final SettingSlot RENDER_DISTANCE = new SettingSlot(new String[] {"renderDistance", "renderDistanceOption"});
    private static final SettingSlot ENTITY_DISTANCE = new SettingSlot(new String[] {"entityDistanceScaling", "entityDistance", "entityDistanceScale"});
    private static final SettingSlot PARTICLES = new SettingSlot(new String[] {"particles", "particleStatus"});
    private static final SettingSlot SIMULATION_DISTANCE = new SettingSlot(new String[] {"simulationDistance", "simulationDistanceOption"});

    /**
     * With four settings handled in turn, each setting is revisited every 20 client ticks.
     */
    private static final long ADJUSTMENT_TICK_INTERVAL = 5L;

    /**
     * Zero means no frame is in progress, so an end hook without a matching start is ignored.
     */
    private static volatile long frameStartedNanos;
    /**
     * The default is a 60 fps budget; findFrameBudget recomputes it on every adjustment tick.
     */
    private static volatile double frameBudgetMs = 16.667;
    /**
     * These volatile fields are written by the frame hooks and read on the tick path.
     */
    private static volatile double latestEmaMs = Double.NaN;
    private static volatile int latestLevel;

    /**
     * The tick state below is touched only by onClientTick and its helpers.
     */
    private static long tickCounter;
    private static Object activeWorld;
    /**
     * Starting at -1 forces the first diagnostic report, because no real level is negative.
     */
    private static int lastLoggedLevel = -1;
    private static long lastDiagnosticNanos;

    private AdaptivePerformanceController() {}

    public static void initialize() {}

    public static void onFrameStart() {
        frameStartedNanos = System.nanoTime();
    }

    public static void onFrameEnd() {
        long started = frameStartedNanos;
        // Clearing the start time first means a repeated end call cannot sample the same frame
        // twice.
        frameStartedNanos = 0L;
        if (started == 0L) return;
        long delta = System.nanoTime() - started;
        PRESSURE.sampleNanos(delta, frameBudgetMs);
        latestEmaMs = PRESSURE.averageFrameMs();
        latestLevel = PRESSURE.level();
    }

    public static void onClientTick(Object minecraft) {
        if (minecraft == null) return;
        // Only ticks 5, 10, 15 and so on go further.
        if (++tickCounter % ADJUSTMENT_TICK_INTERVAL != 0L) return;

        Object options = member(minecraft, "options", "getOptions");
        Object world = member(minecraft, "level", "world", "getLevel", "getWorld");
        // Without an options object there is nothing to read or restore, so the slots are left
        // untouched.
        if (options == null) return;

        if (world == null || !CONFIG.adaptivePerformance) {
            restoreAndReset(options);
            return;
        }

        // When the world changes, the old world's settings are restored before the slots are
        // cleared, so the new world's baselines are taken from the user's values, not throttled
        // ones.
        if (activeWorld != world) {
            if (activeWorld != null) restoreSettings(options);
            resetSlots();
            PRESSURE.reset();
            latestEmaMs = Double.NaN;
            latestLevel = 0;
        }
        activeWorld = world;
        frameBudgetMs = findFrameBudget(options);

        // A level is the higher of frame pressure and heap pressure, so either one alone can
        // trigger throttling.
        int frameLevel = CONFIG.adaptivePerformance ? Math.max(latestLevel, heapPressureLevel()) : 0;
        // Each adjustment tick handles one of the four settings in turn.
        int step = (int) ((tickCounter / ADJUSTMENT_TICK_INTERVAL - 1L) & 3L);
        // Worked example: tickCounter 5 gives (1-1)&3 = 0, 10 gives 1, 20 gives 3, and 25 wraps
        // back to 0.
        switch (step) {
            case 0 -> {
                if (CONFIG.adaptiveRenderDistance) RENDER_DISTANCE.apply(options, targetRenderDistance(RENDER_DISTANCE, options, frameLevel));
                else RENDER_DISTANCE.restore(options);
            }
            case 1 -> {
                if (CONFIG.adaptiveEntityDistance) ENTITY_DISTANCE.apply(options, targetEntityDistance(ENTITY_DISTANCE, options, frameLevel));
                else ENTITY_DISTANCE.restore(options);
            }
            case 2 -> {
                if (CONFIG.adaptiveParticles) PARTICLES.apply(options, targetParticles(PARTICLES, options, frameLevel));
                else PARTICLES.restore(options);
            }
            case 3 -> {
                // Simulation distance follows the local server's tick pressure instead of frame
                // pressure, and it is throttled only while a singleplayer server object is found.
                Object server = member(minecraft, "getSingleplayerServer", "singleplayerServer");
                int tickLevel = TickMonitor.SERVER.pressureLevel();
                if (CONFIG.adaptiveSimulationDistance && server != null) SIMULATION_DISTANCE.apply(options, targetSimulationDistance(SIMULATION_DISTANCE, options, tickLevel));
                else SIMULATION_DISTANCE.restore(options);
            }
        }
        if (CONFIG.diagnostics) maybeReport(frameLevel);
    }

    /**
     * The result never drops below the configured minimum, or below the baseline if that is
     * already smaller. Example with a minimum of 6 and a maximum reduction of 6: baseline 12 at
     * level 2 gives max(6, 12-4) = 8. Baseline 7 at level 3 gives max(6, 1) = 6. Level 0 returns
     * the baseline. Integer.MIN_VALUE is the "no target" sentinel that apply skips.
     */
    private static int targetRenderDistance(SettingSlot slot, Object options, int level) {
        Object base = slot.baseline(options);
        if (!(base instanceof Number number)) return Integer.MIN_VALUE;
        int baseline = Math.max(2, number.intValue());
        int steps = Math.min(CONFIG.maxRenderDistanceReduction, level * 2);
        int floor = Math.max(Math.min(baseline, CONFIG.minRenderDistance), baseline - steps);
        return floor;
    }

    /**
     * Level 0 keeps the baseline. Each level removes 15% of the baseline, which is first clamped
     * to 0..1. Example: baseline 1.0 at level 3 gives 1.0 * 0.55 = 0.55. NaN means no target.
     */
    private static double targetEntityDistance(SettingSlot slot, Object options, int level) {
        Object base = slot.baseline(options);
        if (!(base instanceof Number number)) return Double.NaN;
        if (level <= 0) return number.doubleValue();
        double baseline = Math.max(0.0, Math.min(1.0, number.doubleValue()));
        // Both level sources stop at 3, so the factor never falls below 0.55.
        double factor = Math.max(0.0, 1.0 - level * 0.15);
        return Math.max(0.0, baseline * factor);
    }

    private static Object targetParticles(SettingSlot slot, Object options, int level) {
        Object base = slot.baseline(options);
        // Below level 2, or when the option is not an enum, the baseline itself is returned, which
        // makes apply write the user's value back.
        if (!(base instanceof Enum<?> baseEnum) || level < 2) return base;
        String wanted = level >= 3 ? "MINIMAL" : "DECREASED";
        // The constant is matched by name, ignoring case, inside the baseline's own enum; if no
        // name matches, the baseline is kept.
        for (Object constant : baseEnum.getDeclaringClass().getEnumConstants()) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(wanted)) return constant;
        }
        return base;
    }

    /**
     * There is no reduction below level 2, a reduction of 2 at level 2, and the configured maximum
     * at level 3. Example with a minimum of 5 and a maximum of 4: baseline 10 gives 8 at level 2
     * and max(5, 6) = 6 at level 3.
     */
    private static Object targetSimulationDistance(SettingSlot slot, Object options, int level) {
        Object base = slot.baseline(options);
        if (!(base instanceof Number number)) return Integer.MIN_VALUE;
        int baseline = Math.max(2, number.intValue());
        int steps = level >= 3 ? CONFIG.maxSimulationDistanceReduction : level >= 2 ? 2 : 0;
        int floor = Math.max(Math.min(baseline, CONFIG.minSimulationDistance), baseline - Math.min(CONFIG.maxSimulationDistanceReduction, steps));
        return floor;
    }

    /**
     * The budget is never tighter than 60 fps. A cap of 30 gives 1000/30 = 33.3 ms, and a cap of
     * 144 is cut to 60, giving 16.667 ms. A cap of 1 would give 1000 ms, which is clamped to 250.
     * A limit that is not a number falls back to 16.667.
     */
    private static double findFrameBudget(Object options) {
        Object value = valueOf(findMember(options, new String[] {"framerateLimit", "maxFps", "fpsLimit", "maxFramerate"}));
        if (!(value instanceof Number fps)) return 16.667;
        double cap = Math.max(1.0, Math.min(360.0, fps.doubleValue()));
        return Math.max(16.667, Math.min(250.0, 1000.0 / Math.min(60.0, cap)));
    }

    /**
     * The ratio is used heap over the maximum heap, e.g. 1.8 GB used of 2 GB is 0.90, which is
     * level 1.
     */
    private static int heapPressureLevel() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        if (max <= 0L) return 0;
        long used = Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
        return memoryPressureLevel(used / (double) max);
    }

    static int memoryPressureLevel(double ratio) {
        // A NaN or negative ratio counts as no pressure. As an example, 0.93 falls in the 0.91
        // band and gives level 2.
        if (!Double.isFinite(ratio) || ratio < 0.0) return 0;
        if (ratio >= 0.96) return 3;
        if (ratio >= 0.91) return 2;
        if (ratio >= 0.85) return 1;
        return 0;
    }

    private static void maybeReport(int level) {
        long now = System.nanoTime();
        // A report is written when the level changes or the configured interval has passed,
        // whichever comes first.
        if (level != lastLoggedLevel || now - lastDiagnosticNanos >= CONFIG.reportIntervalSeconds * 1_000_000_000L) {
            LOG.info(String.format(Locale.ROOT,
                    "Adaptive performance level=%d/3, smoothed frame time=%s ms, frame budget=%.1f ms; local server pressure=%d/3 (avg tick=%s ms).",
                    level,
                    Double.isFinite(latestEmaMs) ? String.format(Locale.ROOT, "%.1f", latestEmaMs) : "warming up",
                    frameBudgetMs,
                    TickMonitor.SERVER.pressureLevel(),
                    Double.isFinite(TickMonitor.SERVER.averageTickMs()) ? String.format(Locale.ROOT, "%.1f", TickMonitor.SERVER.averageTickMs()) : "warming up"));
            lastLoggedLevel = level;
            lastDiagnosticNanos = now;
        }
    }

    /**
     * Resetting lastLoggedLevel lets the next world report its first level at once.
     */
    private static void restoreAndReset(Object options) {
        restoreSettings(options);
        resetSlots();
        activeWorld = null;
        PRESSURE.reset();
        latestEmaMs = Double.NaN;
        latestLevel = 0;
        lastLoggedLevel = -1;
    }

    /**
     * Restoring has to happen before resetSlots, which drops the bound option and its baseline.
     */
    private static void restoreSettings(Object options) {
        RENDER_DISTANCE.restore(options);
        ENTITY_DISTANCE.restore(options);
        PARTICLES.restore(options);
        SIMULATION_DISTANCE.restore(options);
    }

    private static void resetSlots() {
        RENDER_DISTANCE.reset();
        ENTITY_DISTANCE.reset();
        PARTICLES.reset();
        SIMULATION_DISTANCE.reset();
    }

    // Reflection helpers.
    private static Object member(Object target, String... names) {
        return findMember(target, names);
    }

    /**
     * Names are tried in the given order. For each name the class hierarchy is walked from the
     * runtime class upward, trying a no-arg method and then a field. The first non-null result
     * wins, and any reflection failure just moves on to the next candidate.
     */
    private static Object findMember(Object target, String[] names) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try { Method m = c.getDeclaredMethod(name); if (m.getParameterCount()==0) { m.setAccessible(true); Object o = m.invoke(target); if (o != null) return o; } }
                catch (NoSuchMethodException ignored) {} catch (Throwable ignored) {}
                try { Field f = c.getDeclaredField(name); f.setAccessible(true); Object o = f.get(target); if (o != null) return o; }
                catch (NoSuchFieldException ignored) {} catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /** Reads vanilla-like single-value controls without assuming every option class. */
    private static Object valueOf(Object control) {
        if (control == null) return null;
        // Plain boxed values, such as a field read directly, are already the setting value.
        if (control instanceof Number || control instanceof Enum<?> || control instanceof Boolean) return control;
        for (String name : new String[] {"get", "getValue", "value"}) {
            Object value = invokeNoArg(control, name);
            if (value != null) return value;
        }
        return null;
    }

    private static Object invokeNoArg(Object target, String name) {
        // The search stops at the first no-arg method found, even if it returns null. A method
        // that throws lets the search go on to the superclass.
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try { Method m = c.getDeclaredMethod(name); if (m.getParameterCount()!=0) continue; m.setAccessible(true); return m.invoke(target); }
            catch (NoSuchMethodException ignored) {} catch (Throwable ignored) {}
        }
        return null;
    }

    /** Captures the user's pre-throttle baseline and safely reconciles external option changes. */
    private static final class SettingSlot {
        /**
         * option is the bound control. baseline is the user's value to restore. lastApplied is the
         * value this slot wrote, and is null while the control holds the user's own value.
         */
        private final String[] names;
        private Object option;
        private Object baseline;
        private Object lastApplied;
        private boolean initialized;
        private boolean warned;

        SettingSlot(String[] names) { this.names = names; }

        /**
         * The slot is bound and reconciled first, so targets are computed from the user's latest
         * value.
         */
        Object baseline(Object options) { bind(options); captureAndReconcile(); return baseline; }

        void apply(Object options, Object value) {
            // Null, Integer.MIN_VALUE and a non-finite double are the "no target" sentinels from
            // the target methods.
            if (value == null || value instanceof Integer i && i == Integer.MIN_VALUE || value instanceof Double d && !Double.isFinite(d)) return;
            bind(options);
            Object current = captureAndReconcile();
            if (option == null || current == null) return;
            if (Objects.equals(current, value)) {
                // If the value already matches, only the bookkeeping changes. A match with the
                // baseline is treated as the user's value. Otherwise it is tracked as throttled,
                // e.g. baseline 12 with current and target 8 gives lastApplied 8.
                lastApplied = Objects.equals(value, baseline) ? null : value;
                return;
            }
            // A failed write is logged only once per binding; bind clears the flag again.
            if (setValue(option, value)) lastApplied = value;
            else if (!warned) { LOG.fine("Adaptive option is read-only or unavailable: " + names[0]); warned = true; }
        }

        void restore(Object options) {
            bind(options);
            if (!initialized || option == null || baseline == null) return;
            Object current = valueOf(option);
            if (lastApplied == null) { baseline = current; return; }
            // If a menu or another mod changed the option after our throttle,
            // make the new value the baseline instead of fighting it.
            if (!Objects.equals(current, lastApplied)) {
                baseline = current;
                lastApplied = null;
                return;
            }
            // If the write fails, lastApplied is kept, so a later restore tries again.
            if (!Objects.equals(current, baseline) && setValue(option, baseline)) lastApplied = null;
        }

        private void bind(Object options) {
            if (options == null) return;
            // Lookup runs on every call. A different control object, such as a fresh options
            // instance, restarts tracking from that control's current value, while a failed lookup
            // keeps the old binding.
            Object discovered = findMember(options, names);
            if (discovered == null || discovered == option) return;
            option = discovered;
            baseline = valueOf(option);
            lastApplied = null;
            initialized = baseline != null;
            warned = false;
        }

        private Object captureAndReconcile() {
            if (option == null) return null;
            Object current = valueOf(option);
            if (current == null) return null;
            // Example: with baseline 12, after writing 8, the user picks 10. The second branch
            // then adopts 10 as the baseline and stops treating the value as throttled.
            if (!initialized) { baseline = current; initialized = true; }
            else if (lastApplied != null && !Objects.equals(current, lastApplied)) { baseline = current; lastApplied = null; }
            else if (lastApplied == null && !Objects.equals(current, baseline)) baseline = current;
            return current;
        }

        void reset() { option = null; baseline = null; lastApplied = null; initialized = false; warned = false; }
    }

    /**
     * This sentinel marks a parameter type the value cannot fit, so setValue moves on to the next
     * candidate method.
     */
    private enum Unconvertible { VALUE }

    /**
     * Methods named set or setValue with one parameter are searched from the runtime class upward.
     * The first one whose parameter accepts the converted value and whose call does not throw
     * counts as success. The order getDeclaredMethods lists methods in is unspecified, so the
     * choice among overloads in one class is not fixed.
     */
    private static boolean setValue(Object option, Object value) {
        if (option == null || value == null) return false;
        for (Class<?> c = option.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if ((method.getName().equals("set") || method.getName().equals("setValue")) && method.getParameterCount()==1) {
                    Object converted = convert(value, method.getParameterTypes()[0]);
                    if (converted == Unconvertible.VALUE) continue;
                    try { method.setAccessible(true); method.invoke(option, converted); return true; }
                    catch (Throwable ignored) {}
                }
            }
        }
        return false;
    }

    private static Object convert(Object value, Class<?> type) {
        if (!type.isPrimitive() && type.isInstance(value)) return value;
        // Numbers are converted with the standard Number methods, so a Double 0.55 sent to an int
        // parameter becomes 0.
        if ((type == int.class || type == Integer.class) && value instanceof Number n) return n.intValue();
        if ((type == double.class || type == Double.class) && value instanceof Number n) return n.doubleValue();
        if ((type == float.class || type == Float.class) && value instanceof Number n) return n.floatValue();
        if ((type == long.class || type == Long.class) && value instanceof Number n) return n.longValue();
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean b) return b;
        // An enum passes only when its declaring class fits the parameter type.
        if (type.isEnum() && value instanceof Enum<?> e && type.isAssignableFrom(e.getDeclaringClass())) return value;
        return Unconvertible.VALUE;
    }

    /** Exposed for deterministic tests. */
    static void sampleFrame(long frameNanos, double budgetMs) { PRESSURE.sampleNanos(frameNanos, budgetMs); latestEmaMs = PRESSURE.averageFrameMs(); latestLevel = PRESSURE.level(); }
}
