/*
 * Turns measured frame times, heap use and integrated-server tick pressure into a level from 0 to
 * 3, and uses it to lower and later restore four client options found by reflection. Frame
 * durations reach one shared FramePressureController through onFrameStart/onFrameEnd or
 * sampleFrame, which publish the smoothed time and level in volatile fields. onClientTick reads
 * those fields together with heap pressure and adjusts one option per tick through a SettingSlot.
 * Each SettingSlot remembers the value to restore and the value it last wrote. Leaving a world,
 * switching worlds or disabling the feature writes the owned values back and clears the slots.
 */
package com.fentaria.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Adapts client options from local render frame time, heap usage and the integrated server's tick timing.
 *
 * <p>Vanilla options are changed only when their live value differs from the value last written by Nitwit.
 * Direct user changes made while the feature is active therefore become the restore baseline, rather than
 * being overwritten when the user leaves a world or disables the feature.</p>
 */
public final class AdaptivePerformanceController {
   private static final Logger LOG = Logger.getLogger("Nitwit");
   private static final NitwitConfig CONFIG = NitwitConfig.get();
   /**
    * Fed by both frame paths and cleared whenever the world changes or the feature turns off, so
    * old smoothing never carries into a new world.
    */
   private static final FramePressureController PRESSURE = new FramePressureController(CONFIG);
   /**
    * Each slot's names are tried in order against the options object, so an earlier name takes
    * priority over a later one.
    */
   private static final SettingSlot RENDER_DISTANCE = new SettingSlot("renderDistance", "renderDistanceOption");
   private static final SettingSlot ENTITY_DISTANCE = new SettingSlot("entityDistanceScaling", "entityDistance", "entityDistanceScale");
   private static final SettingSlot PARTICLES = new SettingSlot("particles", "particleStatus");
   private static final SettingSlot SIMULATION_DISTANCE = new SettingSlot("simulationDistance", "simulationDistanceOption");

   /**
    * Zero means no frame is open; onFrameEnd clears it, so an end with no matching start records
    * nothing.
    */
   private static volatile long frameStartedNanos;
   /**
    * Rewritten on every active tick from the options' frame cap and read by the frame-end path.
    */
   private static volatile double frameBudgetMs = 16.667D;
   /**
    * NaN until the first accepted sample after a reset; maybeReport prints "warming up" in that
    * state.
    */
   private static volatile double latestEmaMs = Double.NaN;
   private static volatile int latestLevel;
   /**
    * Drives the four-way option rotation and is never reset, so the rotation continues across
    * worlds.
    */
   private static long tickCounter;
   /**
    * Compared by identity to detect a world change.
    */
   private static Object activeWorld;
   /**
    * Minus one cannot equal a real level, so the first tick after a reset always logs.
    */
   private static int lastLoggedLevel = -1;
   private static long lastDiagnosticNanos;

   private AdaptivePerformanceController() {
   }

   public static void initialize() {
      WorldRenderFrameSampler.register();
   }

   public static void onFrameStart() {
      frameStartedNanos = System.nanoTime();
   }

   public static void onFrameEnd() {
      long started = frameStartedNanos;
      frameStartedNanos = 0L;
      if (started != 0L) {
         long elapsed = System.nanoTime() - started;
         PRESSURE.sampleNanos(elapsed, frameBudgetMs);
         latestEmaMs = PRESSURE.averageFrameMs();
         latestLevel = PRESSURE.level();
      }
   }

   public static void onClientTick(Object client) {
      if (client == null) {
         return;
      }
      // Counted before the null checks, so ticks that return early still advance the rotation.
      tickCounter++;
      Object options = member(client, "options", "getOptions");
      Object world = member(client, "level", "world", "getLevel", "getWorld");
      if (options == null) {
         return;
      }
      // Runs on every tick without a world or with the feature off; restoring is a no-op once the
      // slots are cleared.
      if (world == null || !CONFIG.adaptivePerformance) {
         restoreAndReset(options);
         return;
      }
      // The old world's owned values are written back before the slots are cleared; otherwise the
      // next bind would adopt the reduced values as the new baseline.
      if (activeWorld != world) {
         if (activeWorld != null) {
            restoreSettings(options);
         }
         resetSlots();
         PRESSURE.reset();
         latestEmaMs = Double.NaN;
         latestLevel = 0;
      }
      activeWorld = world;
      frameBudgetMs = findFrameBudget(options);
      // The stronger source wins: a frame level of 1 with 88% heap use gives max(1, 2) = 2.
      int level = CONFIG.adaptivePerformance ? Math.max(latestLevel, heapPressureLevel()) : 0;
      // Each tick adjusts one of the four options in rotation.
      int cycle = (int)((tickCounter - 1L) & 3L);
      // With the counter starting at 1, ticks 1, 2, 3 and 4 map to cycles 0 to 3, so each option
      // is revisited every fourth tick.
      if (cycle == 0) {
         if (CONFIG.adaptiveRenderDistance) {
            RENDER_DISTANCE.apply(options, targetRenderDistance(RENDER_DISTANCE, options, level));
         } else {
            RENDER_DISTANCE.restore(options);
         }
      } else if (cycle == 1) {
         if (CONFIG.adaptiveEntityDistance) {
            ENTITY_DISTANCE.apply(options, targetEntityDistance(ENTITY_DISTANCE, options, level));
         } else {
            ENTITY_DISTANCE.restore(options);
         }
      } else if (cycle == 2) {
         if (CONFIG.adaptiveParticles) {
            PARTICLES.apply(options, targetParticles(PARTICLES, options, level));
         } else {
            PARTICLES.restore(options);
         }
      } else {
         // Simulation distance follows the server tick pressure rather than the combined level,
         // and is restored when no integrated server object is found.
         Object server = member(client, "getSingleplayerServer", "singleplayerServer");
         int serverPressure = TickMonitor.SERVER.pressureLevel();
         if (CONFIG.adaptiveSimulationDistance && server != null) {
            SIMULATION_DISTANCE.apply(options, targetSimulationDistance(SIMULATION_DISTANCE, options, serverPressure));
         } else {
            SIMULATION_DISTANCE.restore(options);
         }
      }
      if (CONFIG.diagnostics) {
         maybeReport(level);
      }
   }

   /**
    * Integer.MIN_VALUE makes apply skip the write. min(baseline, minRenderDistance) is a floor
    * that never exceeds the baseline. With baseline 12 and a floor of 8: level 1 reduces by
    * max(15/4, 6) = 6 to 6, which is then raised to 8. With baseline 32 at level 2, the reduction
    * is max(16, 8) = 16, giving 16. Level 3 gives 2 and ignores the floor.
    */
   private static int targetRenderDistance(SettingSlot slot, Object options, int level) {
      Object base = slot.baseline(options);
      if (!(base instanceof Number)) {
         return Integer.MIN_VALUE;
      }
      int baseline = Math.max(((Number)base).intValue(), 2);
      if (level >= 3) {
         return 2;
      }
      int trigger = Math.min(baseline, CONFIG.minRenderDistance);
      int reduction = switch (level) {
         case 1 -> Math.max((baseline + 3) / 4, 6);
         case 2 -> Math.max((baseline + 1) / 2, 8);
         default -> 0;
      };
      return Math.max(trigger, baseline - reduction);
   }

   /**
    * NaN tells apply to skip. Level 0 keeps the baseline. Levels 1 to 3 scale the baseline,
    * clamped to 0..1, by 0.7, 0.4 and 0.1, so a baseline of 1.0 at level 2 gives 0.4.
    */
   private static double targetEntityDistance(SettingSlot slot, Object options, int level) {
      Object base = slot.baseline(options);
      if (!(base instanceof Number)) {
         return Double.NaN;
      }
      // Level 0 returns the baseline without clamping, so an out-of-range live value is left
      // alone.
      if (level <= 0) {
         return ((Number)base).doubleValue();
      }
      double baseline = Math.max(0.0D, Math.min(1.0D, ((Number)base).doubleValue()));
      double factor = Math.max(0.0D, 1.0D - 0.30D * level);
      return Math.max(0.0D, baseline * factor);
   }

   /**
    * Below level 2, or when the value is not an enum, the baseline is returned. Enum constants are
    * matched by name, ignoring case. If no constant matches, the baseline is kept.
    */
   private static Object targetParticles(SettingSlot slot, Object options, int level) {
      Object base = slot.baseline(options);
      if (!(base instanceof Enum) || level < 2) {
         return base;
      }
      String desired = level >= 3 ? "MINIMAL" : "DECREASED";
      Class<?> type = ((Enum<?>)base).getDeclaringClass();
      for (Object c : type.getEnumConstants()) {
         if (((Enum<?>)c).name().equalsIgnoreCase(desired)) {
            return c;
         }
      }
      return base;
   }

   /**
    * Server levels 0 and 1 keep the baseline. At level 2, a baseline of 12 is reduced by max(14/3,
    * 4) = 4 to 8, and is never lowered below min(baseline, minSimulationDistance). Level 3 gives
    * 2.
    */
   private static Object targetSimulationDistance(SettingSlot slot, Object options, int serverLevel) {
      Object base = slot.baseline(options);
      if (!(base instanceof Number)) {
         return Integer.MIN_VALUE;
      }
      int baseline = Math.max(((Number)base).intValue(), 2);
      if (serverLevel >= 3) {
         return 2;
      }
      if (serverLevel < 2) {
         return baseline;
      }
      int trigger = Math.min(baseline, CONFIG.minSimulationDistance);
      int reduction = Math.max((baseline + 2) / 3, 4);
      return Math.max(trigger, baseline - reduction);
   }

   /**
    * Caps above 60 count as 60, so the budget never drops below 16.667 ms. A cap of 30 gives 33.3
    * ms, and a cap of 2 gives 500, which is clamped to 250. This keeps the budget inside the 8 to
    * 250 ms range that sampleNanos accepts.
    */
   private static double findFrameBudget(Object options) {
      Object raw = valueOf(findMember(options, "framerateLimit", "maxFps", "fpsLimit", "maxFramerate"));
      if (!(raw instanceof Number)) {
         return 16.667D;
      }
      double cap = ((Number)raw).doubleValue();
      if (!Double.isFinite(cap) || cap <= 0.0D) {
         // An unlimited or invalid cap is treated as 60 FPS.
         cap = 60.0D;
      }
      return Math.max(Math.min(250.0D, 1000.0D / Math.min(60.0D, cap)), 16.667D);
   }

   /**
    * Used heap is total minus free, taken as a fraction of the maximum heap. A non-positive
    * maximum reports no pressure.
    */
   private static int heapPressureLevel() {
      Runtime runtime = Runtime.getRuntime();
      long max = runtime.maxMemory();
      if (max <= 0L) {
         return 0;
      }
      long used = Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
      return memoryPressureLevel((double)used / max);
   }

   /**
    * NaN or negative fractions give 0. For example, 0.80 gives 1, 0.90 gives 2 and 0.95 gives 3.
    */
   static int memoryPressureLevel(double usedFraction) {
      if (!Double.isFinite(usedFraction) || usedFraction < 0.0D) {
         return 0;
      }
      if (usedFraction >= 0.92D) {
         return 3;
      }
      if (usedFraction >= 0.86D) {
         return 2;
      }
      if (usedFraction >= 0.78D) {
         return 1;
      }
      return 0;
   }

   /**
    * Logs when the level changes or when the configured interval has passed since the last line,
    * whichever comes first.
    */
   private static void maybeReport(int level) {
      long now = System.nanoTime();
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
    * Clearing activeWorld means the next world goes through the change path without a second
    * restore, since the restore there needs a non-null previous world.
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

   private static void resetSlots() {
      RENDER_DISTANCE.reset();
      ENTITY_DISTANCE.reset();
      PARTICLES.reset();
      SIMULATION_DISTANCE.reset();
   }

   private static Object member(Object target, String... names) {
      return findMember(target, names);
   }

   /**
    * Names are tried in order. For each name the class hierarchy is walked upward, checking a
    * zero-argument method and then a field. The first non-null result wins. Exceptions and null
    * results move the search on, and null means nothing was found.
    */
   private static Object findMember(Object target, String... names) {
      if (target == null) {
         return null;
      }
      for (String name : names) {
         for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
               Method m = c.getDeclaredMethod(name);
               if (m.getParameterCount() == 0) {
                  m.setAccessible(true);
                  Object v = m.invoke(target);
                  if (v != null) {
                     return v;
                  }
               }
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
               // Keep searching for the deobf/mapped member.
            }
            try {
               Field f = c.getDeclaredField(name);
               f.setAccessible(true);
               Object v = f.get(target);
               if (v != null) {
                  return v;
               }
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable t) {
               // Keep searching.
            }
         }
      }
      return null;
   }

   /**
    * Numbers, enums and booleans count as values already. Other objects are unwrapped through get,
    * getValue or value, and anything that cannot be unwrapped yields null.
    */
   private static Object valueOf(Object raw) {
      if (raw == null || raw instanceof Number || raw instanceof Enum<?> || raw instanceof Boolean) {
         return raw;
      }
      for (String name : new String[]{"get", "getValue", "value"}) {
         Object v = invokeNoArg(raw, name);
         if (v != null) {
            return v;
         }
      }
      return null;
   }

   /**
    * Returns whatever the first matching zero-argument method returns, including null. A method
    * that throws sends the search to the superclass.
    */
   private static Object invokeNoArg(Object target, String name) {
      if (target == null) {
         return null;
      }
      for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Method m = c.getDeclaredMethod(name);
            if (m.getParameterCount() != 0) {
               continue;
            }
            m.setAccessible(true);
            return m.invoke(target);
         } catch (NoSuchMethodException ignored) {
         } catch (Throwable ignored) {
         }
      }
      return null;
   }

   /**
    * Invariant: lastApplied is non-null only while the live value is expected to equal what this
    * slot wrote. Any other live value counts as an outside change and becomes the baseline.
    */
   private static final class SettingSlot {
      private final String[] names;
      private Object option;
      private Object baseline;
      private Object lastApplied;
      private boolean initialized;
      private boolean warned;

      SettingSlot(String... names) {
         this.names = names;
      }

      /**
       * Reconciles before returning, so targets are always computed from the user's latest
       * setting.
       */
      Object baseline(Object options) {
         bind(options);
         captureAndReconcile();
         return baseline;
      }

      /**
       * Null, an Integer.MIN_VALUE integer and a non-finite double are the targets' "skip"
       * signals.
       */
      void apply(Object options, Object target) {
         if (target == null) {
            return;
         }
         if (target instanceof Integer && (Integer)target == Integer.MIN_VALUE) {
            return;
         }
         if (target instanceof Double && !Double.isFinite((Double)target)) {
            return;
         }
         bind(options);
         Object current = captureAndReconcile();
         if (option == null || current == null) {
            return;
         }
         if (Objects.equals(current, target)) {
            // A setting already restored to baseline is not an owned deviation.
            lastApplied = Objects.equals(target, baseline) ? null : target;
            return;
         }
         // On failure lastApplied stays unchanged, and the message is logged once per bound
         // option.
         if (setValue(option, target)) {
            lastApplied = target;
         } else if (!warned) {
            LOG.fine("Adaptive option is read-only or unavailable: " + names[0]);
            warned = true;
         }
      }

      /**
       * Example: baseline 12, written 8. If the live value is 8, 12 is written back. If the user
       * has set 10, 10 becomes the baseline and nothing is written.
       */
      void restore(Object options) {
         bind(options);
         if (!initialized || option == null || baseline == null) {
            return;
         }
         Object current = valueOf(option);
         if (lastApplied == null) {
            // Nothing written by Nitwit; the current value becomes the baseline.
            baseline = current;
            return;
         }
         if (!Objects.equals(current, lastApplied)) {
            // Preserve the deliberate user change on world exit.
            baseline = current;
            lastApplied = null;
            return;
         }
         // If the write fails, lastApplied is kept so a later restore can retry.
         if (!Objects.equals(current, baseline) && setValue(option, baseline)) {
            lastApplied = null;
         }
      }

      /**
       * The option is looked up again on every call. A different object is treated as a new
       * setting, and its current value becomes the baseline. If that value cannot be read,
       * initialized stays false and captureAndReconcile adopts the first readable value.
       */
      private void bind(Object options) {
         if (options == null) {
            return;
         }
         Object found = findMember(options, names);
         if (found != null && found != option) {
            option = found;
            baseline = valueOf(option);
            lastApplied = null;
            initialized = baseline != null;
            warned = false;
         }
      }

      /**
       * Returns the live value, or null when it cannot be read, which makes apply stop.
       */
      private Object captureAndReconcile() {
         if (option == null) {
            return null;
         }
         Object current = valueOf(option);
         if (current == null) {
            return null;
         }
         if (!initialized) {
            baseline = current;
            initialized = true;
         } else if (lastApplied != null && !Objects.equals(current, lastApplied)) {
            // User or another mod overrode Nitwit: their value is now authoritative.
            baseline = current;
            lastApplied = null;
         } else if (lastApplied == null && !Objects.equals(current, baseline)) {
            // External change before Nitwit acted; adopt it as the baseline.
            baseline = current;
         }
         return current;
      }

      /**
       * Forgetting the option makes the next bind treat whatever it finds as new.
       */
      void reset() {
         option = null;
         baseline = null;
         lastApplied = null;
         initialized = false;
         warned = false;
      }
   }


   /**
    * Distinct from every real value, including null, so convert can signal "no conversion".
    */
   private enum Unconvertible { VALUE }

   /**
    * Tries each declared one-argument set or setValue method up the hierarchy. The first call that
    * completes without throwing counts as success, whether or not the option keeps the value.
    */
   private static boolean setValue(Object option, Object value) {
      if (option == null || value == null) {
         return false;
      }
      for (Class<?> c = option.getClass(); c != null; c = c.getSuperclass()) {
         for (Method m : c.getDeclaredMethods()) {
            if ((m.getName().equals("set") || m.getName().equals("setValue")) && m.getParameterCount() == 1) {
               Object converted = convert(value, m.getParameterTypes()[0]);
               if (converted != Unconvertible.VALUE) {
                  try {
                     m.setAccessible(true);
                     m.invoke(option, converted);
                     return true;
                  } catch (Throwable ignored) {
                  }
               }
            }
         }
      }
      return false;
   }

   /**
    * Numbers are converted to the parameter's numeric type, so an Integer 8 becomes 8.0 for a
    * double parameter. Booleans pass through unchanged, and enums pass only to a parameter type
    * assignable from their own enum class.
    */
   private static Object convert(Object v, Class<?> type) {
      if (!type.isPrimitive() && type.isInstance(v)) {
         return v;
      }
      if (type == int.class || type == Integer.class) {
         return v instanceof Number ? ((Number)v).intValue() : Unconvertible.VALUE;
      }
      if (type == double.class || type == Double.class) {
         return v instanceof Number ? ((Number)v).doubleValue() : Unconvertible.VALUE;
      }
      if (type == float.class || type == Float.class) {
         return v instanceof Number ? ((Number)v).floatValue() : Unconvertible.VALUE;
      }
      if (type == long.class || type == Long.class) {
         return v instanceof Number ? ((Number)v).longValue() : Unconvertible.VALUE;
      }
      if (type == boolean.class || type == Boolean.class) {
         return v instanceof Boolean ? v : Unconvertible.VALUE;
      }
      if (type.isEnum() && v instanceof Enum<?> && type.isAssignableFrom(((Enum<?>)v).getDeclaringClass())) {
         return v;
      }
      return Unconvertible.VALUE;
   }

   /** Samples one frame time through the same path as the frame edges; WorldRenderFrameSampler feeds it. */
   static void sampleFrame(long elapsedNanos, double budgetMs) {
      // Publishes the same volatile snapshot that onFrameEnd writes and onClientTick reads.
      PRESSURE.sampleNanos(elapsedNanos, budgetMs);
      latestEmaMs = PRESSURE.averageFrameMs();
      latestLevel = PRESSURE.level();
   }
}
