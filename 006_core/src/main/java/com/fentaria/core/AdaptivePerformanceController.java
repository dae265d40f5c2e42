/*
 * Adjusts four client video options (render distance, entity distance scaling, particles and
 * simulation distance) from a pressure level built from frame timing and heap usage, and writes
 * the player's own values back when pressure eases, the world changes or the feature is off. Frame
 * callbacks time each rendered frame and feed PRESSURE, caching its smoothed time and level in
 * volatile fields; onClientTick reads those every fifth tick and moves one option per pass. Game
 * objects are reached only through reflection that tries several member names, so each SettingSlot
 * rebinds itself and keeps a baseline it can restore. Simulation distance follows
 * TickMonitor.SERVER's level instead of the client level.
 */
package com.fentaria.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

/** Adapts from the client's own render-frame time plus conservative local-world pressure signals. */
public final class AdaptivePerformanceController {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    private static final NitwitConfig CONFIG = NitwitConfig.get();
    private static final FramePressureController PRESSURE = new FramePressureController(CONFIG);
    /**
     * Each slot lists its candidate option members in priority order, and the first one that
     * resolves to a non-null value is used.
     */
    private static final SettingSlot RENDER_DISTANCE = new SettingSlot("renderDistance", "renderDistanceOption");
    private static final SettingSlot ENTITY_DISTANCE = new SettingSlot("entityDistanceScaling", "entityDistance", "entityDistanceScale");
    private static final SettingSlot PARTICLES = new SettingSlot("particles", "particleStatus");
    private static final SettingSlot SIMULATION_DISTANCE = new SettingSlot("simulationDistance", "simulationDistanceOption");
    /**
     * An adjustment pass runs every fifth client tick; with four options in rotation, each option
     * is revisited every 20 ticks.
     */
    private static final long ADJUSTMENT_TICK_INTERVAL = 5L;

    /**
     * Zero means no frame is in progress; the volatile fields let values written by the frame
     * callbacks be seen by onClientTick on any thread.
     */
    private static volatile long frameStartedNanos;
    /**
     * Milliseconds a frame may take, refreshed on each adjustment pass from the frame limit;
     * 16.667 corresponds to 60 fps.
     */
    private static volatile double frameBudgetMs = 16.667D;
    /**
     * NaN until the first frame sample after a reset; maybeReport prints it as warming up.
     */
    private static volatile double latestEmaMs = Double.NaN;
    private static volatile int latestLevel;
    private static long tickCounter;
    /**
     * The world object seen on the last pass, compared by identity to detect a world change.
     */
    private static Object activeWorld;
    /**
     * -1 never equals a real level, so the first maybeReport call always logs.
     */
    private static int lastLoggedLevel = -1;
    private static long lastDiagnosticNanos;

    private AdaptivePerformanceController() {}

    public static void initialize() {
        WorldRenderFrameSampler.register();
    }

    public static void onFrameStart() { frameStartedNanos = System.nanoTime(); }

    /**
     * Invoked when a rendered frame completes. The time since {@link #onFrameStart()} feeds the
     * frame pressure controller; a frame without a recorded start is ignored.
     */
    public static void onFrameEnd() {
        long started = frameStartedNanos;
        // Cleared before use, so a second end without a new start is ignored rather than measured
        // from a stale start time.
        frameStartedNanos = 0L;
        if (started == 0L) return;
        // Elapsed nanoseconds and the current budget go to PRESSURE; its smoothed time and level
        // are cached for the next tick pass.
        PRESSURE.sampleNanos(System.nanoTime() - started, frameBudgetMs);
        latestEmaMs = PRESSURE.averageFrameMs();
        latestLevel = PRESSURE.level();
    }

    public static void onClientTick(Object client) {
        // The counter advances only for a non-null client, and passes run when it reaches 5, 10,
        // 15 and so on.
        if (client == null 
                || ++tickCounter % ADJUSTMENT_TICK_INTERVAL != 0L) return;
        Object options = member(client, "options", "getOptions");
        Object world = member(client, "level", "world", "getLevel", "getWorld");
        // Without options nothing can be read or restored, so the pass ends with all state
        // unchanged.
        if (options == null) return;
        // Leaving a world or switching the feature off writes every baseline back and clears all
        // tracking, so re-entering a world starts fresh.
        if (world == null || !CONFIG.adaptivePerformance) { restoreAndReset(options); return; }

        // On a new world the previous world's reductions are undone first; then slots and pressure
        // history are dropped, so baselines are recaptured from the new options.
        if (activeWorld != world) {
            if (activeWorld != null) restoreSettings(options);
            resetSlots();
            PRESSURE.reset();
            latestEmaMs = Double.NaN;
            latestLevel = 0;
        }
        activeWorld = world;
        // Refreshed every pass, so a changed frame limit takes effect within five ticks.
        frameBudgetMs = findFrameBudget(options);
        // The worse of frame pressure and heap pressure wins; for example, frame level 1 with the
        // heap 92% full gives level 2.
        int level = CONFIG.adaptivePerformance ? Math.max(latestLevel, heapPressureLevel()) : 0;

        // Adjust one setting per interval, cycling through the four in turn.
        switch ((int) ((tickCounter / ADJUSTMENT_TICK_INTERVAL - 1L) & 3L)) {
            case 0 -> {
                // A disabled option is restored instead of being left at a reduced value.
                if (CONFIG.adaptiveRenderDistance) RENDER_DISTANCE.apply(options, targetRenderDistance(RENDER_DISTANCE, options, level));
                else RENDER_DISTANCE.restore(options);
            }
            case 1 -> {
                if (CONFIG.adaptiveEntityDistance) ENTITY_DISTANCE.apply(options, targetEntityDistance(ENTITY_DISTANCE, options, level));
                else ENTITY_DISTANCE.restore(options);
            }
            case 2 -> {
                if (CONFIG.adaptiveParticles) PARTICLES.apply(options, targetParticles(PARTICLES, options, level));
                else PARTICLES.restore(options);
            }
            case 3 -> {
                // Simulation distance is only adjusted while an integrated server is running.
                Object singleplayerServer = member(client, "getSingleplayerServer", "singleplayerServer");
                // The simulation target is computed from the server's tick pressure level rather
                // than the client level computed above.
                int serverLevel = TickMonitor.SERVER.pressureLevel();
                if (CONFIG.adaptiveSimulationDistance && singleplayerServer != null) {
                    SIMULATION_DISTANCE.apply(options, targetSimulationDistance(SIMULATION_DISTANCE, options, serverLevel));
                } else {
                    SIMULATION_DISTANCE.restore(options);
                }
            }
            default -> {}
        }
        if (CONFIG.diagnostics) maybeReport(level);
    }

    /**
     * Reduces the baseline by 4 chunks per level, capped at maxRenderDistanceReduction, floored at
     * minRenderDistance and never above the baseline. With baseline 12 and defaults, level 1 gives
     * max(6, 8) = 8 and level 2 gives max(6, 4) = 6; a baseline of 4 stays 4 because min(4, 6) =
     * 4.
     */
    private static int targetRenderDistance(SettingSlot slot, Object options, int level) {
        Object value = slot.baseline(options);
        // Integer.MIN_VALUE tells apply that no numeric baseline exists, so nothing is written.
        if (!(value instanceof Number number)) return Integer.MIN_VALUE;
        int base = Math.max(2, number.intValue());
        int reduction = Math.min(CONFIG.maxRenderDistanceReduction, level * 4);
        return Math.max(Math.min(base, CONFIG.minRenderDistance), base - reduction);
    }

    /**
     * Scales the baseline, first clamped to 0..1, down by a quarter per level: baseline 1.0 at
     * level 2 gives 0.5, and level 4 or higher gives 0.
     */
    private static double targetEntityDistance(SettingSlot slot, Object options, int level) {
        Object value = slot.baseline(options);
        // NaN is the no-baseline marker that apply skips.
        if (!(value instanceof Number number)) return Double.NaN;
        // Level 0 keeps the baseline, even above 1.0.
        if (level <= 0) return number.doubleValue();
        double base = Math.max(0.0D, Math.min(1.0D, number.doubleValue()));
        return Math.max(0.0D, base * (1.0D - (0.25D * level)));
    }

    private static Object targetParticles(SettingSlot slot, Object options, int level) {
        Object value = slot.baseline(options);
        // Levels 0 and 1, or a value that is not an enum, keep the baseline.
        if (!(value instanceof Enum<?> baseline) || level < 2) return value;
        // Level 2 picks DECREASED and level 3 or above picks MINIMAL, matched by constant name
        // ignoring case; if the enum has no such constant, the baseline is kept.
        String target = level >= 3 ? "MINIMAL" : "DECREASED";
        for (Object constant : baseline.getDeclaringClass().getEnumConstants()) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(target)) return constant;
        }
        return value;
    }

    /**
     * Cuts nothing below level 2, 2 chunks at level 2 and maxSimulationDistanceReduction from
     * level 3 on, floored at minSimulationDistance or at the baseline if that is lower. With
     * baseline 12 and defaults, level 2 gives 10 and level 3 gives max(4, 6) = 6.
     */
    private static Object targetSimulationDistance(SettingSlot slot, Object options, int level) {
        Object value = slot.baseline(options);
        if (!(value instanceof Number number)) return Integer.MIN_VALUE;
        int base = Math.max(2, number.intValue());
        int reduction = level >= 3 ? CONFIG.maxSimulationDistanceReduction : (level >= 2 ? 2 : 0);
        return Math.max(Math.min(base, CONFIG.minSimulationDistance), base - Math.min(CONFIG.maxSimulationDistanceReduction, reduction));
    }

    /**
     * Converts the frame limit into milliseconds per frame, clamped to 16.667..250 ms. A 144 fps
     * limit is capped to 60 and gives 16.667, a limit of 30 gives 33.3, and limits of 0 or 2 give
     * 1000 or 500, both capped to 250. Without a readable number, the 60 fps budget is used.
     */
    private static double findFrameBudget(Object options) {
        Object value = valueOf(findMember(options, "framerateLimit", "maxFps", "fpsLimit", "maxFramerate"));
        if (!(value instanceof Number number)) return 16.667D;
        double limit = number.doubleValue();
        return Math.max(16.667D, Math.min(250.0D, 1000.0D / Math.min(60.0D, Math.max(1.0D, Math.min(360.0D, limit)))));
    }

    /**
     * Compares heap in use against the maximum heap; a non-positive maximum yields level 0.
     */
    private static int heapPressureLevel() {
        Runtime runtime = Runtime.getRuntime();
        long maximum = runtime.maxMemory();
        if (maximum <= 0L) return 0;
        long used = Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
        return memoryPressureLevel((double) used / maximum);
    }

    /**
     * Maps a used-heap ratio to 0..3: 0.84 gives 0, 0.85 gives 1, 0.93 gives 2, and 0.96 or more
     * gives 3; NaN, infinite or negative ratios give 0.
     */
    static int memoryPressureLevel(double ratio) {
        if (!Double.isFinite(ratio) || ratio < 0.0D) return 0;
        if (ratio >= 0.96D) return 3;
        if (ratio >= 0.91D) return 2;
        if (ratio >= 0.85D) return 1;
        return 0;
    }

    /**
     * Logs when the level differs from the last logged one or when reportIntervalSeconds have
     * passed, so a steady level produces at most one line per interval.
     */
    private static void maybeReport(int level) {
        long now = System.nanoTime();
        if (level != lastLoggedLevel || now - lastDiagnosticNanos >= CONFIG.reportIntervalSeconds * 1_000_000_000L) {
            LOG.info(String.format(Locale.ROOT,
                    "Adaptive performance level=%d/3, smoothed frame time=%s ms, frame budget=%.1f ms; local server pressure=%d/3 (avg tick=%s ms).",
                    level, Double.isFinite(latestEmaMs) ? String.format(Locale.ROOT, "%.1f", latestEmaMs) : "warming up",
                    frameBudgetMs, TickMonitor.SERVER.pressureLevel(),
                    Double.isFinite(TickMonitor.SERVER.averageTickMs()) ? String.format(Locale.ROOT, "%.1f", TickMonitor.SERVER.averageTickMs()) : "warming up"));
            lastLoggedLevel = level;
            lastDiagnosticNanos = now;
        }
    }

    /**
     * Besides restoring values, forgets the world and resets the logged level, so the first report
     * after re-entering a world is printed at once.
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

    private static void restoreSettings(Object options) {
        RENDER_DISTANCE.restore(options);
        ENTITY_DISTANCE.restore(options);
        PARTICLES.restore(options);
        SIMULATION_DISTANCE.restore(options);
    }

    private static void resetSlots() { RENDER_DISTANCE.reset(); ENTITY_DISTANCE.reset(); PARTICLES.reset(); SIMULATION_DISTANCE.reset(); }

    private static Object member(Object target, String... names) {
        return findMember(target, names);
    }

    /**
     * Tries each name in order, and for each name walks from the runtime class up through its
     * superclasses, calling a declared no-argument method of that name or else reading a field of
     * that name. The first non-null result wins, so an earlier name beats a later one even when
     * the earlier name is found deeper in the hierarchy. Missing members, access failures and
     * exceptions from the call are skipped, and null is returned when nothing matches.
     */
    private static Object findMember(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    if (method.getParameterCount() == 0) {
                        method.setAccessible(true);
                        Object result = method.invoke(target);
                        if (result != null) return result;
                    }
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable ignored) {}
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    Object result = field.get(target);
                    if (result != null) return result;
                } catch (NoSuchFieldException ignored) {
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Tracks one adjustable option: option is the bound game object, baseline the value the player
     * chose, and lastApplied the value this slot last wrote, or null when the current value is the
     * player's own. A value the player changes while a reduction is active becomes the new
     * baseline instead of being overwritten.
     */
    private static final class SettingSlot {
        private final String[] names;
        private Object option;
        private Object baseline;
        private Object lastApplied;
        private boolean initialized;
        private boolean warned;

        SettingSlot(String... names) { this.names = names; }

        /**
         * Rebinds and reconciles first, so the baseline reflects any change the player made since
         * the last pass.
         */
        Object baseline(Object options) { bind(options); captureAndReconcile(); return baseline; }

        void apply(Object options, Object value) {
            // null, Integer.MIN_VALUE and non-finite doubles are the no-target markers from the
            // target methods, and they leave the option untouched.
            if (value == null || value instanceof Integer i && i == Integer.MIN_VALUE || value instanceof Double d && !Double.isFinite(d)) return;
            bind(options); Object current = captureAndReconcile(); if (option == null || current == null) return;
            // When the option already holds the target, lastApplied is cleared if the target
            // equals the baseline; otherwise it records the target as this slot's own value.
            if (Objects.equals(current, value)) { lastApplied = Objects.equals(value, baseline) ? null : value; return; }
            // A failed write is logged once per binding at FINE level; warned resets when the slot
            // rebinds.
            if (setValue(option, value)) lastApplied = value;
            else if (!warned) { LOG.fine("Adaptive option is read-only or unavailable: " + names[0]); warned = true; }
        }

        /**
         * Writes the baseline back only when the current value is still the one this slot applied.
         * If nothing was applied, or the player has changed the value since, the current value is
         * adopted as the baseline instead.
         */
        void restore(Object options) {
            bind(options); if (!initialized || option == null || baseline == null) return;
            Object current = valueOf(option);
            if (lastApplied == null) { baseline = current; return; }
            if (!Objects.equals(current, lastApplied)) { baseline = current; lastApplied = null; return; }
            // If the write fails, lastApplied stays set, so a later restore tries again.
            if (!Objects.equals(current, baseline) && setValue(option, baseline)) lastApplied = null;
        }

        /**
         * Rebinds when the lookup finds a different option object by identity, capturing its value
         * as a fresh baseline; a failed lookup keeps the old binding.
         */
        private void bind(Object options) {
            if (options == null) return;
            Object found = findMember(options, names);
            if (found == null || found == option) return;
            // initialized stays false when the value can't be read, letting captureAndReconcile
            // take the first readable value as the baseline.
            option = found; baseline = valueOf(option); lastApplied = null; initialized = baseline != null; warned = false;
        }

        /**
         * Returns the current value, or null when unbound or unreadable. A value that differs from
         * lastApplied means the player changed the option, so it becomes the baseline; with
         * nothing applied, the baseline simply follows the current value.
         */
        private Object captureAndReconcile() {
            if (option == null) return null;
            Object current = valueOf(option); if (current == null) return null;
            if (!initialized) { baseline = current; initialized = true; }
            else if (lastApplied != null && !Objects.equals(current, lastApplied)) { baseline = current; lastApplied = null; }
            else if (lastApplied == null && !Objects.equals(current, baseline)) { baseline = current; }
            return current;
        }

        void reset() { option = null; baseline = null; lastApplied = null; initialized = false; warned = false; }
    }

    /**
     * Plain numbers, enums and booleans are treated as the value itself; other objects are read
     * through the first of get, getValue or value that returns a non-null result.
     */
    private static Object valueOf(Object option) {
        if (option == null) return null;
        if (option instanceof Number || option instanceof Enum<?> || option instanceof Boolean) return option;
        for (String method : new String[] { "get", "getValue", "value" }) {
            Object value = invokeNoArg(option, method);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Walks up from the runtime class and returns the result of the first declared no-argument
     * method with this name that does not throw, even if that result is null.
     */
    private static Object invokeNoArg(Object target, String name) {
        if (target == null) return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name);
                if (method.getParameterCount() != 0) continue;
                method.setAccessible(true); return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Sentinel returned by convert for a parameter type the value can't be passed as, telling
     * setValue to try the next setter.
     */
    private enum Unconvertible { VALUE }

    /**
     * Tries every declared one-parameter set or setValue method, starting at the runtime class and
     * moving up, and stops at the first call that does not throw. It returns false when no setter
     * accepted the value or when option or value is null.
     */
    private static boolean setValue(Object option, Object value) {
        Class<?> type = option == null || value == null ? null : option.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                if (!(method.getName().equals("set") || method.getName().equals("setValue")) || method.getParameterCount() != 1) continue;
                Object converted = convert(value, method.getParameterTypes()[0]);
                if (converted == Unconvertible.VALUE) continue;
                try { method.setAccessible(true); method.invoke(option, converted); return true; }
                catch (Throwable ignored) {}
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Returns the value unchanged when it already fits a reference type, and converts numbers for
     * numeric parameters, so Integer 8 passed to a double parameter becomes 8.0. Booleans pass
     * only to boolean parameters, and enums pass only to their own enum type.
     */
    private static Object convert(Object value, Class<?> type) {
        if (!type.isPrimitive() && type.isInstance(value)) return value;
        if (type == int.class || type == Integer.class) return value instanceof Number n ? Integer.valueOf(n.intValue()) : Unconvertible.VALUE;
        if (type == double.class || type == Double.class) return value instanceof Number n ? Double.valueOf(n.doubleValue()) : Unconvertible.VALUE;
        if (type == float.class || type == Float.class) return value instanceof Number n ? Float.valueOf(n.floatValue()) : Unconvertible.VALUE;
        if (type == long.class || type == Long.class) return value instanceof Number n ? Long.valueOf(n.longValue()) : Unconvertible.VALUE;
        if (type == boolean.class || type == Boolean.class) return value instanceof Boolean ? value : Unconvertible.VALUE;
        if (type.isEnum() && value instanceof Enum<?> enumValue && type.isAssignableFrom(enumValue.getDeclaringClass())) return value;
        return Unconvertible.VALUE;
    }

    /**
     * Package-private entry that feeds a given duration and budget straight to PRESSURE, updating
     * the cached average and level in the same way onFrameEnd does.
     */
    static void sampleFrame(long duration, double budget) {
        PRESSURE.sampleNanos(duration, budget);
        latestEmaMs = PRESSURE.averageFrameMs();
        latestLevel = PRESSURE.level();
    }
}
