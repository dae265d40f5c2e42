/*
 * Builds one shared, immutable set of tuning values from a properties file, clamping each number
 * into a fixed range. get() creates the single instance on first use with double-checked locking
 * on a volatile field. load() reads the file, replaces an untouched old default file with the
 * newer defaults, adds a schema marker, fills in missing keys, and writes the file back only when
 * something was added or changed. Read or write failures are logged, and the constructor uses
 * built-in fallbacks for any keys still missing. configPath() uses the Fabric config directory
 * when that loader can be reached, and otherwise a relative config folder.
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
 * Loads user-editable defaults from {@code nitwit.properties} in the config directory.
 */
public final class NitwitConfig {
	private static final Logger LOG = Logger.getLogger("Nitwit");
	private static final String FILE_NAME = "nitwit.properties";
	private static final int CONFIG_SCHEMA = 2;

	/**
	 * Volatile so that the unlocked read in get() sees a fully constructed instance published by
	 * another thread.
	 */
	private static volatile NitwitConfig instance;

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
		// A value other than a case-insensitive "true" reads as false, so a typo such as "yes"
		// turns a feature off instead of restoring its default.
		adaptivePerformance = bool(p, "adaptive_performance", true);
		// Distance adjustments are explicit opt-ins and default to off.
		adaptiveRenderDistance = bool(p, "adaptive_render_distance", false);
		adaptiveEntityDistance = bool(p, "adaptive_entity_distance", false);
		adaptiveParticles = bool(p, "adaptive_particles", true);
		adaptiveSimulationDistance = bool(p, "adaptive_simulation_distance", false);
		diagnostics = bool(p, "diagnostics", true);

		// Out-of-range or unparsable values are corrected only in memory: min_render_distance=40
		// becomes 32, and "abc" falls back to 8.
		minRenderDistance = clamp(integer(p, "min_render_distance", 8), 2, 32);
		maxRenderDistanceReduction = clamp(integer(p, "max_render_distance_reduction", 4), 2, 16);
		minSimulationDistance = clamp(integer(p, "min_simulation_distance", 8), 2, 16);
		maxSimulationDistanceReduction = clamp(integer(p, "max_simulation_distance_reduction", 2), 1, 12);
		overloadFrames = clamp(integer(p, "overload_frames", 45), 15, 240);
		recoveryFrames = clamp(integer(p, "recovery_frames", 300), 60, 1200);
		reportIntervalSeconds = clamp(integer(p, "report_interval_seconds", 30), 5, 300);
		// decimal() also rejects NaN and infinities, so "Infinity" yields 50.0 instead of being
		// clamped to 1000.0.
		slowServerTickMs = clamp(decimal(p, "slow_server_tick_ms", 50.0), 20.0, 1000.0);
	}

	/** Lazy and fully fail-safe: config problems use predefined defaults instead of stopping the game. */
	public static NitwitConfig get() {
		// Fast path: once the instance is set, callers never take the lock.
		NitwitConfig result = instance;
		if (result != null) return result;
		synchronized (NitwitConfig.class) {
			// Re-read under the lock so that two threads racing past the fast path do not both
			// load and rewrite the file.
			result = instance;
			if (result == null) instance = result = load();
			return result;
		}
	}

	private static NitwitConfig load() {
		Properties p = new Properties();
		Path path = configPath();
		boolean changed = false;
		try {
			Path folder = path.getParent();
			// The folder is created first so that the write further down can succeed on a first
			// run.
			if (folder != null) Files.createDirectories(folder);
			final boolean existed = Files.exists(path);
			if (existed) {
				try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
					p.load(reader);
				}
			}
			// The schema marker is checked first, so a file already stamped with config_schema is
			// never migrated again.
			if (existed && !p.containsKey("config_schema") && isUntouchedLegacyDefaults(p)) {
				// Without a schema marker, only an exact, untouched old default file is treated as
				// legacy and migrated to the safe defaults. Every customized file keeps the user's values.
				p.setProperty("adaptive_render_distance", "false");
				p.setProperty("adaptive_entity_distance", "false");
				p.setProperty("adaptive_simulation_distance", "false");
				p.setProperty("min_render_distance", "8");
				p.setProperty("max_render_distance_reduction", "4");
				p.setProperty("min_simulation_distance", "8");
				p.setProperty("max_simulation_distance_reduction", "2");
				p.setProperty("overload_frames", "45");
				p.setProperty("recovery_frames", "300");
				p.setProperty("config_schema", Integer.toString(CONFIG_SCHEMA));
				changed = true;
			} else if (!p.containsKey("config_schema")) {
				p.setProperty("config_schema", Integer.toString(CONFIG_SCHEMA));
				changed = true;
			}
			// Runs after the schema step, so the marker is already present and only other missing
			// keys are added.
			changed |= addMissingDefaults(p);
			if (!existed) changed = true;
			// Properties.store rewrites the whole file in its own format, dropping user comments
			// and key order, so an unchanged file is left untouched.
			if (changed) {
				try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
					p.store(writer, "Nitwit stability-first adaptive performance settings. Back up this file before manual edits.");
				}
			}
		}
		catch (Throwable failure) {
			// If the failure happens after a partial read, the keys already loaded are kept, and
			// the constructor fills in the rest.
			LOG.log(Level.WARNING, "Could not read or write Nitwit config; stable safe defaults will be used where values are missing.", failure);
		}
		return new NitwitConfig(p);
	}

	private static boolean isUntouchedLegacyDefaults(Properties p) {
		String[][] expected = {
			{"adaptive_performance", "true"}, {"adaptive_render_distance", "true"},
			{"adaptive_entity_distance", "true"}, {"adaptive_particles", "true"},
			{"adaptive_simulation_distance", "true"}, {"diagnostics", "true"},
			{"min_render_distance", "6"}, {"max_render_distance_reduction", "6"},
			{"min_simulation_distance", "4"}, {"max_simulation_distance_reduction", "4"},
			{"overload_frames", "30"}, {"recovery_frames", "180"},
			{"report_interval_seconds", "30"}, {"slow_server_tick_ms", "50.0"}
		};
		// The size check makes any extra key count as a customization; values must match as exact
		// strings, so "06" where "6" is expected also keeps the user's file.
		if (p.size() != expected.length) return false;
		for (String[] entry : expected) {
			if (!entry[1].equals(p.getProperty(entry[0]))) return false;
		}
		return true;
	}

	private static boolean addMissingDefaults(Properties p) {
		Properties defaults = new Properties();
		defaults.setProperty("config_schema", Integer.toString(CONFIG_SCHEMA));
		defaults.setProperty("adaptive_performance", "true");
		defaults.setProperty("adaptive_render_distance", "false");
		defaults.setProperty("adaptive_entity_distance", "false");
		defaults.setProperty("adaptive_particles", "true");
		defaults.setProperty("adaptive_simulation_distance", "false");
		defaults.setProperty("diagnostics", "true");
		defaults.setProperty("min_render_distance", "8");
		defaults.setProperty("max_render_distance_reduction", "4");
		defaults.setProperty("min_simulation_distance", "8");
		defaults.setProperty("max_simulation_distance_reduction", "2");
		defaults.setProperty("overload_frames", "45");
		defaults.setProperty("recovery_frames", "300");
		defaults.setProperty("report_interval_seconds", "30");
		defaults.setProperty("slow_server_tick_ms", "50.0");
		boolean changed = false;
		// Only absent keys are added; invalid existing values stay in the file as written.
		for (String key : defaults.stringPropertyNames()) {
			if (!p.containsKey(key)) {
				p.setProperty(key, defaults.getProperty(key));
				changed = true;
			}
		}
		return changed;
	}

	public static Path configPath() {
		try {
			// Reflection means the code compiles and runs without a Fabric dependency; a missing
			// class lands in the catch below.
			Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
			Object loader = loaderClass.getMethod("getInstance").invoke(null);
			Object folder = loaderClass.getMethod("getConfigDir").invoke(loader);
			// A result that is not a Path falls through to the relative path.
			if (folder instanceof Path path) return path.resolve(FILE_NAME);
		} catch (Throwable failure) {
			// Looked up by reflection so a missing Fabric loader falls back to a game-relative path.
			LOG.log(Level.FINE, "Fabric config directory unavailable; using game-relative config path.", failure);
		}
		// Resolved against the process working directory.
		return Path.of("config", FILE_NAME);
	}

	private static boolean bool(Properties p, String key, boolean fallback) {
		String raw = p.getProperty(key);
		return raw == null ? fallback : Boolean.parseBoolean(raw.trim());
	}

	private static int integer(Properties p, String key, int fallback) {
		// A missing key parses the fallback's own text; bad text throws NumberFormatException,
		// which is caught and also returns the fallback.
		try { return Integer.parseInt(p.getProperty(key, Integer.toString(fallback)).trim()); }
		catch (RuntimeException ignored) { return fallback; }
	}

	private static double decimal(Properties p, String key, double fallback) {
		try {
			double value = Double.parseDouble(p.getProperty(key, Double.toString(fallback)).trim());
			return Double.isFinite(value) ? value : fallback;
		}
		catch (RuntimeException ignored) { return fallback; }
	}

	/**
	 * Upper bound first, then lower: clamp(40, 2, 32) gives min(32, 40)=32, then max(2, 32)=32.
	 * The bounds passed in always have min at most max.
	 */
	private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
	private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

	/** Defaults-only instance that never touches the file system. */
	static NitwitConfig testDefaults() { return new NitwitConfig(new Properties()); }
}
