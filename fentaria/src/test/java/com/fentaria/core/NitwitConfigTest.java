/*
 * Tests how NitwitConfig.get loads config/nitwit.properties under the game folder. A missing file
 * is created with defaults, and untouched files from older schemas are replaced. Edited files keep
 * their values and gain the missing keys, and a current file is left byte for byte. Out-of-range
 * numbers are clamped and unparsable ones fall back to defaults. get caches its result in a static
 * instance field, so every load clears that field by reflection first.
 */
package com.fentaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NitwitConfigTest {
    /**
     * Holds the keys shared by every legacy file in these tests; each case appends its
     * schema-specific lines after it.
     */
    private static final String SHARED_LEGACY = String.join("\n",
            "adaptive_performance=true", "adaptive_render_distance=true", "adaptive_entity_distance=true",
            "adaptive_particles=true", "adaptive_simulation_distance=true", "min_render_distance=6",
            "min_simulation_distance=4", "slow_server_tick_ms=50.0", "");

    @TempDir
    Path gameDir;

    @AfterEach
    void forgetCachedConfig() throws ReflectiveOperationException {
        // Clearing the cached instance after each test keeps one test's config out of the next.
        Field instance = NitwitConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private NitwitConfig load(String fileText) throws Exception {
        // The cache must be cleared before the folder is set, or get would return the config
        // loaded for an earlier temporary folder.
        forgetCachedConfig();
        System.setProperty("standin.gameDir", gameDir.toString());
        // A null text means no file is written, so get starts from nothing.
        if (fileText != null) {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), fileText);
        }
        return NitwitConfig.get();
    }

    private Path file() {
        return gameDir.resolve("config/nitwit.properties");
    }

    private Properties written() throws IOException {
        Properties properties = new Properties();
        // The file is read back as properties, so key order and comments do not affect the checks.
        properties.load(new StringReader(Files.readString(file())));
        return properties;
    }

    @Test
    void missingFileIsWrittenWithDefaultsAndPinnedValues() throws Exception {
        NitwitConfig config = load(null);
        Properties file = written();
        assertEquals("6", file.getProperty("config_schema"));
        assertEquals("16", file.getProperty("max_render_distance_reduction"));
        assertEquals("true", file.getProperty("adaptive_render_distance"));
        assertEquals("true", file.getProperty("adaptive_simulation_distance"));
        // 18 and 360 are the current frame windows; the legacy files below carry older pairs such
        // as 30/180 and 20/240.
        assertEquals("18", file.getProperty("overload_frames"));
        assertEquals("360", file.getProperty("recovery_frames"));
        assertEquals(18, config.overloadFrames);
        assertEquals(360, config.recoveryFrames);
        assertEquals(false, config.diagnostics);
    }

    @Test
    void untouchedLegacyFilesAreReplacedWithTheDefaults() throws Exception {
        // Three untouched files: one with no schema key, and two with schemas 3 and 4, each
        // holding one older default set. Each is replaced, so min_render_distance drops from 6 to
        // 4.
        String[] legacyFiles = {
            SHARED_LEGACY + "diagnostics=true\nmax_render_distance_reduction=6\nmax_simulation_distance_reduction=4\n"
                    + "overload_frames=30\nrecovery_frames=180\nreport_interval_seconds=30\n",
            SHARED_LEGACY + "diagnostics=true\nmax_render_distance_reduction=6\nmax_simulation_distance_reduction=4\n"
                    + "overload_frames=20\nrecovery_frames=240\nreport_interval_seconds=60\nconfig_schema=3\n",
            SHARED_LEGACY + "diagnostics=false\nmax_render_distance_reduction=12\nmax_simulation_distance_reduction=6\n"
                    + "overload_frames=30\nrecovery_frames=300\nreport_interval_seconds=60\nconfig_schema=4\n",
        };
        for (String legacy : legacyFiles) {
            NitwitConfig config = load(legacy);
            assertEquals(4, config.minRenderDistance, legacy);
            assertEquals("4", written().getProperty("min_render_distance"));
            assertEquals("6", written().getProperty("config_schema"));
        }
    }

    @Test
    void editedLegacyFileKeepsItsValuesAndGainsTheMissingKeys() throws Exception {
        // These are schema 4 keys, but diagnostics=true differs from that schema's default of
        // false, so the file counts as edited. 6 and true stay, missing keys such as
        // max_render_distance_reduction are added, and the schema becomes 6.
        NitwitConfig config = load(SHARED_LEGACY + "diagnostics=true\nconfig_schema=4\n");
        assertEquals(6, config.minRenderDistance);
        assertEquals(true, config.diagnostics);
        Properties file = written();
        assertEquals("6", file.getProperty("min_render_distance"));
        assertEquals("16", file.getProperty("max_render_distance_reduction"));
        assertEquals("6", file.getProperty("config_schema"));
    }

    @Test
    void upToDateFileIsNotRewritten() throws Exception {
        load(null);
        // The player comment makes the text differ from what get would write, so equality
        // afterwards shows the file was not rewritten.
        String current = "# kept by the player\n" + Files.readString(file());
        load(current);
        assertEquals(current, Files.readString(file()));
    }

    @Test
    void numbersAreClampedAndUnparsableTextTakesTheFallback() throws Exception {
        // 40 is clamped to 32 and 0 to 1; twelve and NaN are not accepted and take the defaults 60
        // and 50.0.
        NitwitConfig config = load("config_schema=6\nmin_render_distance=40\nmax_simulation_distance_reduction=0\n"
                + "report_interval_seconds=twelve\nslow_server_tick_ms=NaN\n");
        assertEquals(32, config.minRenderDistance);
        assertEquals(1, config.maxSimulationDistanceReduction);
        assertEquals(60, config.reportIntervalSeconds);
        assertEquals(50.0D, config.slowServerTickMs);
    }

    @Test
    void unwritableConfigPathStillYieldsAConfig() throws Exception {
        // A plain file named config blocks creating the folder, so the write fails, yet get still
        // returns the defaults.
        Files.writeString(gameDir.resolve("config"), "a file where the folder should be");
        NitwitConfig config = load(null);
        assertEquals(18, config.overloadFrames);
        assertEquals(4, config.minRenderDistance);
    }
}
