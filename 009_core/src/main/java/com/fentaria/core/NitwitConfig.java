/*
 * Loads the adaptive-performance settings once from a properties file, creates or upgrades that
 * file on disk, and exposes the settings as final public fields. get() runs load() lazily. load()
 * reads the file and then does one of two things: it writes the full default set if the file is
 * absent or still an untouched older default set, or it keeps the user's values and adds only the
 * missing keys. It also raises config_schema when needed and writes the file back only if
 * something changed. The constructor then parses every key with lenient helpers and clamps the
 * numbers, so each field has a usable value even when the file could not be read or written.
 */
package com.fentaria.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Graceful, user-editable configuration. Missing or malformed values fall back
 * and are always clamped to safe ranges, preventing accidental resource abuse.
 */
public final class NitwitConfig {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    private static final String FILE_NAME = "nitwit.properties";
    /**
     * load() rewrites or re-stamps any file whose config_schema is below this number, and DEFAULTS
     * stores it so that new files start at this schema.
     */
    private static final int CONFIG_SCHEMA = 5;
    /**
     * Volatile so that the unlocked read in get() sees a fully constructed instance.
     */
    private static volatile NitwitConfig instance;

    /**
     * Written to new or migrated files; each value here equals the fallback the constructor passes
     * for the same key.
     */
    private static final String[][] DEFAULTS = {
            {"adaptive_performance", "true"},
            {"adaptive_render_distance", "true"},
            {"adaptive_entity_distance", "true"},
            {"adaptive_particles", "true"},
            {"adaptive_simulation_distance", "true"},
            {"diagnostics", "false"},
            {"min_render_distance", "4"},
            {"max_render_distance_reduction", "16"},
            {"min_simulation_distance", "4"},
            {"max_simulation_distance_reduction", "6"},
            {"overload_frames", "20"},
            {"recovery_frames", "300"},
            {"report_interval_seconds", "60"},
            {"slow_server_tick_ms", "50.0"},
            {"config_schema", String.valueOf(CONFIG_SCHEMA)}
    };

    // The original default set, written without a config_schema key. A file
    // containing exactly this untouched set is migrated automatically;
    // intentional edits are preserved.
    private static final String[][] ORIGINAL_DEFAULTS = {
            {"adaptive_performance", "true"},
            {"adaptive_render_distance", "true"},
            {"adaptive_entity_distance", "true"},
            {"adaptive_particles", "true"},
            {"adaptive_simulation_distance", "true"},
            {"diagnostics", "true"},
            {"min_render_distance", "6"},
            {"max_render_distance_reduction", "6"},
            {"min_simulation_distance", "4"},
            {"max_simulation_distance_reduction", "4"},
            {"overload_frames", "30"},
            {"recovery_frames", "180"},
            {"report_interval_seconds", "30"},
            {"slow_server_tick_ms", "50.0"}
    };

    /**
     * An untouched schema-3 file; because matchesExactly also compares config_schema, only a file
     * stamped exactly 3 can match this set.
     */
    private static final String[][] SCHEMA_3_DEFAULTS = {
            {"adaptive_performance", "true"},
            {"adaptive_render_distance", "true"},
            {"adaptive_entity_distance", "true"},
            {"adaptive_particles", "true"},
            {"adaptive_simulation_distance", "true"},
            {"diagnostics", "true"},
            {"min_render_distance", "6"},
            {"max_render_distance_reduction", "6"},
            {"min_simulation_distance", "4"},
            {"max_simulation_distance_reduction", "4"},
            {"overload_frames", "20"},
            {"recovery_frames", "240"},
            {"report_interval_seconds", "60"},
            {"slow_server_tick_ms", "50.0"},
            {"config_schema", "3"}
    };

    /**
     * An untouched schema-4 file, compared only when config_schema parses to exactly 4.
     */
    private static final String[][] SCHEMA_4_DEFAULTS = {
            {"adaptive_performance", "true"},
            {"adaptive_render_distance", "true"},
            {"adaptive_entity_distance", "true"},
            {"adaptive_particles", "true"},
            {"adaptive_simulation_distance", "true"},
            {"diagnostics", "false"},
            {"min_render_distance", "6"},
            {"max_render_distance_reduction", "12"},
            {"min_simulation_distance", "4"},
            {"max_simulation_distance_reduction", "6"},
            {"overload_frames", "30"},
            {"recovery_frames", "300"},
            {"report_interval_seconds", "60"},
            {"slow_server_tick_ms", "50.0"},
            {"config_schema", "4"}
    };

    /**
     * Each field is assigned once in the constructor; callers read the fields straight from the
     * shared instance.
     */
    public final boolean adaptivePerformance;
    public final boolean adaptiveRenderDistance;
    public final boolean adaptiveEntityDistance;
    public final boolean adaptiveParticles;
    public final boolean adaptiveSimulationDistance;
    public final boolean diagnostics;
    public final int minRenderDistance;
    public final int maxRenderDistanceReduction;
    public final int minSimulationDistance;
    public final int maxSimulationDistanceReduction;
    public final int overloadFrames;
    public final int recoveryFrames;
    public final int reportIntervalSeconds;
    public final double slowServerTickMs;

    private NitwitConfig(Properties p) {
        adaptivePerformance = bool(p, "adaptive_performance", true);
        adaptiveRenderDistance = bool(p, "adaptive_render_distance", true);
        adaptiveEntityDistance = bool(p, "adaptive_entity_distance", true);
        adaptiveParticles = bool(p, "adaptive_particles", true);
        adaptiveSimulationDistance = bool(p, "adaptive_simulation_distance", true);
        diagnostics = bool(p, "diagnostics", false);
        // A missing key or text such as "abc" yields the fallback 4, while "1" parses to 1 and is
        // clamped up to 2.
        minRenderDistance = clamp(integer(p, "min_render_distance", 4), 2, 32);
        // The fallback 16 is also the upper bound, so the default is the largest allowed
        // reduction.
        maxRenderDistanceReduction = clamp(integer(p, "max_render_distance_reduction", 16), 2, 16);
        minSimulationDistance = clamp(integer(p, "min_simulation_distance", 4), 2, 16);
        maxSimulationDistanceReduction = clamp(integer(p, "max_simulation_distance_reduction", 6), 1, 12);
        overloadFrames = clamp(integer(p, "overload_frames", 20), 15, 240);
        recoveryFrames = clamp(integer(p, "recovery_frames", 300), 60, 1200);
        reportIntervalSeconds = clamp(integer(p, "report_interval_seconds", 60), 5, 300);
        slowServerTickMs = clamp(decimal(p, "slow_server_tick_ms", 50.0), 20.0, 1000.0);
    }

    /**
     * The volatile field is copied into a local so that the fast path takes no lock; the second
     * null check inside the lock stops two threads from both running load().
     */
    public static NitwitConfig get() {
        NitwitConfig value = instance;
        if (value != null) return value;
        synchronized (NitwitConfig.class) {
            if (instance == null) instance = load();
            return instance;
        }
    }

    /**
     * Never throws: any Throwable is logged, and the config is built from whatever p holds at that
     * moment, which may be empty or partly updated, with the constructor's fallbacks filling the
     * gaps.
     */
    private static NitwitConfig load() {
        Properties p = new Properties();
        boolean needsWrite = false;
        Path path = configPath();
        try {
            boolean exists = Files.exists(path);
            if (exists) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) { p.load(r); }
            }
            // A missing or non-numeric config_schema reads as 0, which is below CONFIG_SCHEMA, so
            // older files reach the migration checks.
            int schema = integer(p, "config_schema", 0);
            if (!exists) {
                applyDefaults(p);
                needsWrite = true;
            } else if (schema < CONFIG_SCHEMA && isUntouchedLegacyDefaults(p, schema)) {
                // Replacing every value is safe here because the file held nothing but an exact,
                // unedited default set.
                applyDefaults(p);
                needsWrite = true;
            } else {
                // Edited files keep their values; for example, a schema-4 file with
                // min_render_distance changed to 8 keeps 8, gains no keys, and is stamped
                // config_schema=5.
                needsWrite |= addMissingDefaults(p);
                if (schema < CONFIG_SCHEMA) {
                    p.setProperty("config_schema", Integer.toString(CONFIG_SCHEMA));
                    needsWrite = true;
                }
            }
            // An up-to-date file is never rewritten, so repeated launches leave it untouched on
            // disk.
            if (needsWrite) {
                Path parent = path.getParent();
                if (parent != null) Files.createDirectories(parent);
                try (BufferedWriter w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    p.store(w, "Nitwit adaptive performance settings. Back up this file before manual edits.");
                }
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Could not read or write Nitwit config; stable defaults will be used where values are missing.", t);
        }
        return new NitwitConfig(p);
    }

    /**
     * A file without a config_schema key is compared with ORIGINAL_DEFAULTS. A file with the key
     * is compared with the schema-3 set when its schema is 3 or less, and with the schema-4 set
     * only when its schema is exactly 4.
     */
    private static boolean isUntouchedLegacyDefaults(Properties p, int schema) {
        if (p.getProperty("config_schema") == null)
            return matchesExactly(p, ORIGINAL_DEFAULTS);
        if (schema <= 3 && matchesExactly(p, SCHEMA_3_DEFAULTS))
            return true;
        return schema == 4 && matchesExactly(p, SCHEMA_4_DEFAULTS);
    }

    /**
     * Equal size together with every canonical key mapping to the same string rules out any extra,
     * missing or changed key; values are compared as raw text, so "06" in place of "6" counts as
     * an edit.
     */
    private static boolean matchesExactly(Properties p, String[][] canonical) {
        if (p.size() != canonical.length)
            return false;
        for (String[] item : canonical)
            if (!item[1].equals(p.getProperty(item[0])))
                return false;
        return true;
    }

    /**
     * Overwrites every known key; load() calls this only on an empty set or on one that exactly
     * matched a legacy set, so no user edit is lost.
     */
    private static void applyDefaults(Properties p) {
        for (String[] item : DEFAULTS)
            p.setProperty(item[0], item[1]);
    }

    /**
     * Uses containsKey, so a key that is present with a blank or invalid value is kept as it is
     * and left to the parsing fallbacks; the returned flag tells load() to write the file.
     */
    private static boolean addMissingDefaults(Properties p) {
        boolean changed = false;
        for (String[] item : DEFAULTS) {
            if (!p.containsKey(item[0])) {
                p.setProperty(item[0], item[1]);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Reaches the Fabric loader through reflection so that this works without Fabric present. Any
     * failure, or a getConfigDir result that is not a Path, falls back to config/nitwit.properties
     * resolved against the working directory.
     */
    public static Path configPath() {
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Object dir = loaderClass.getMethod("getConfigDir").invoke(loader);
            if (dir instanceof Path p) return p.resolve(FILE_NAME);
        } catch (Throwable t) {
            LOG.log(Level.FINE, "Fabric config directory unavailable; using game-relative config path.", t);
        }
        return Path.of("config", FILE_NAME);
    }

    private static boolean bool(Properties p, String key, boolean fallback) {
        String value = p.getProperty(key);
        // Boolean.parseBoolean accepts only "true" in any letter case, so "yes" or "1" gives false
        // rather than the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static int integer(Properties p, String key, int fallback) {
        // A missing key parses the fallback's own text; inputs such as "12.5" or "" throw
        // NumberFormatException and also return the fallback.
        try { return Integer.parseInt(p.getProperty(key, Integer.toString(fallback)).trim()); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static double decimal(Properties p, String key, double fallback) {
        try {
            double value = Double.parseDouble(p.getProperty(key, Double.toString(fallback)).trim());
            // "NaN" and "Infinity" parse without error, so they are rejected here before they can
            // reach clamp.
            return Double.isFinite(value) ? value : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Caps the value first and then raises it to the floor, for example clamp(500, 15, 240) gives
     * 240 and clamp(3, 15, 240) gives 15.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    /**
     * An empty Properties makes every field take its constructor fallback, and no file is read or
     * written.
     */
    static NitwitConfig testDefaults() { return new NitwitConfig(new Properties()); }
}
