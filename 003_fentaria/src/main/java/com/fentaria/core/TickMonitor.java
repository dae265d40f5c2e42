/*
 * Times ticks for one side, server or client, through one shared instance per side whose start and
 * end calls bracket each tick. end adds each valid duration to a running window; every 200th
 * accepted tick it samples entity and mob counts by reflection on the host object, may log a
 * warning, and then resets the window. A warning needs a slow window and at least 30 seconds since
 * the previous one. Reflection tries several candidate method and field names and reports -1
 * counts when none fit or iteration fails.
 */
package com.fentaria.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Logger;

public final class TickMonitor {
    private static final Logger LOG = Logger.getLogger("Nitwit");

    /**
     * Separate instances keep server and client windows apart, since each entry point drives only
     * its own.
     */
    public static final TickMonitor SERVER = new TickMonitor("server");
    public static final TickMonitor CLIENT = new TickMonitor("client");

    private final String side;
    /**
     * Zero means no tick is open; start sets it and end consumes and clears it.
     */
    private long tickStartNanos;
    private long windowTotalNanos;
    private long windowMaxNanos;
    private int windowTicks;
    /**
     * Counts only accepted ticks, so rejected durations never move the 200-tick sampling point.
     */
    private long tickNumber;
    private long lastReportNanos;
    private long lastEntityCountNanos;
    /**
     * -1 marks counts that are not yet sampled or could not be read.
     */
    private int lastEntityCount = -1;
    private int lastMobCount = -1;

    private TickMonitor(String side) {
        this.side = side;
    }

    public void announce(String hook) {
        LOG.info("Nitwit 0.1.0-dev diagnostics active on " + hook + ". No AI, animation, tick-rate, rendering, or entity-count changes are enabled.");
    }

    public void start() {
        tickStartNanos = System.nanoTime();
    }

    /**
     * host is the server or client object handed to reflection; client selects the level lookup,
     * the entity method names and the log wording.
     */
    public void end(Object host, boolean client) {
        long now = System.nanoTime();
        if (tickStartNanos == 0L) {
            return;
        }
        long elapsed = now - tickStartNanos;
        // Cleared before validation so that a rejected tick cannot be paired again with a later
        // end.
        tickStartNanos = 0L;
        // Non-positive durations and those over 10 seconds are dropped without touching the window
        // or tickNumber.
        if (elapsed <= 0L || elapsed > 10_000_000_000L) {
            return;
        }
        windowTotalNanos += elapsed;
        windowTicks++;
        if (elapsed > windowMaxNanos) {
            windowMaxNanos = elapsed;
        }
        tickNumber++;
        // windowTicks rises with tickNumber, so here it is normally 200 and the guard below only
        // covers zero.
        if (tickNumber % 200L == 0L) {
            EntityCounts counts = EntityCounts.sample(host, client);
            lastEntityCount = counts.entities;
            lastMobCount = counts.mobs;
            lastEntityCountNanos = now;
            // Example: 200 ticks totalling 5,000,000,000 ns average 25,000,000 ns, which is 25 ms
            // and above the 20 ms limit.
            long averageNanos = windowTicks == 0 ? 0L : windowTotalNanos / windowTicks;
            // Slow means an average of at least 20 ms or any single tick of at least 100 ms.
            boolean exceptional = averageNanos >= 20_000_000L || windowMaxNanos >= 100_000_000L;
            boolean intervalElapsed = now - lastReportNanos >= 30_000_000_000L;
            // Windows that are not slow, or that fall within 30 seconds of the last warning, go
            // unlogged but are still reset below.
            if (exceptional && intervalElapsed) {
                String count = lastMobCount >= 0 ? "loaded mobs=" + lastMobCount + ", loaded entities=" + lastEntityCount : "loaded entity count unavailable for this build";
                String metric = client ? "client main-thread tick time" : "server tick time";
                LOG.warning(String.format(
                        "Nitwit sample (%s): average tick %.2f ms, worst tick %.2f ms over %d ticks; %s. %s",
                        metric,
                        averageNanos / 1_000_000.0D,
                        windowMaxNanos / 1_000_000.0D,
                        windowTicks,
                        count,
                        client ? "This is not a GPU/frame-time measurement." : "Ticks above 50 ms can reduce TPS."));
                lastReportNanos = now;
            }
            // Reset whether or not a warning was logged, so each window covers only the latest run
            // of accepted ticks.
            windowTotalNanos = 0L;
            windowMaxNanos = 0L;
            windowTicks = 0;
        }
    }

    /**
     * Holds both counts, with -1 in both meaning unavailable.
     */
    private static final class EntityCounts {
        final int entities;
        final int mobs;
        EntityCounts(int entities, int mobs) {
            this.entities = entities;
            this.mobs = mobs;
        }

        /**
         * Returns -1 counts for a null host, for no levels found, for any throwable while
         * iterating, or when every level is null. A level without a usable entity collection still
         * counts as a world and adds zero.
         */
        static EntityCounts sample(Object host, boolean client) {
            if (host == null) return new EntityCounts(-1, -1);
            int entities = 0;
            int mobs = 0;
            int worlds = 0;
            Iterable<?> levels = null;
            if (client) {
                Object clientLevel = findClientLevel(host);
                if (clientLevel != null) levels = Collections.singletonList(clientLevel);
            } else {
                levels = asIterable(invokeNoArg(host, "getAllLevels", "getWorlds"));
            }
            if (levels == null) return new EntityCounts(-1, -1);
            try {
                for (Object level : levels) {
                    if (level == null) continue;
                    worlds++;
                    Iterable<?> collection = findEntityIterable(level, client);
                    if (collection == null) continue;
                    for (Object entity : collection) {
                        if (entity == null) continue;
                        entities++;
                        if (isMob(entity)) mobs++;
                    }
                }
            } catch (Throwable ignored) {
                return new EntityCounts(-1, -1);
            }
            return worlds == 0 ? new EntityCounts(-1, -1) : new EntityCounts(entities, mobs);
        }

        /**
         * Tries level() or world() first, then fields named level or world in any letter case up
         * the class chain, keeping only values that pass looksLikeLevel; fields that cannot be
         * read are skipped.
         */
        private static Object findClientLevel(Object client) {
            Object value = invokeNoArg(client, "level", "world");
            if (looksLikeLevel(value)) return value;
            Class<?> type = client.getClass();
            while (type != null) {
                for (Field field : type.getDeclaredFields()) {
                    if (!field.getName().equalsIgnoreCase("level") && !field.getName().equalsIgnoreCase("world")) continue;
                    try {
                        field.setAccessible(true);
                        value = field.get(client);
                        if (looksLikeLevel(value)) return value;
                    } catch (Throwable ignored) {}
                }
                type = type.getSuperclass();
            }
            return null;
        }

        /**
         * Name check only: the simple class name must contain Level or World.
         */
        private static boolean looksLikeLevel(Object value) {
            return value != null && (value.getClass().getSimpleName().contains("Level") || value.getClass().getSimpleName().contains("World"));
        }

        /**
         * For each name, a result that is not iterable gets one more unwrapping step via getAll,
         * getAllEntities or iterator on the returned object.
         */
        private static Iterable<?> findEntityIterable(Object level, boolean client) {
            String[] names = client
                    ? new String[] {"entitiesForRendering", "getAllEntities", "entities", "getEntities"}
                    : new String[] {"getAllEntities", "entities", "getEntities"};
            for (String name : names) {
                Object value = invokeNoArg(level, name);
                Iterable<?> iterable = asIterable(value);
                if (iterable != null) return iterable;
                if (value != null) {
                    iterable = asIterable(invokeNoArg(value, "getAll", "getAllEntities", "iterator"));
                    if (iterable != null) return iterable;
                }
            }
            return null;
        }

        // Invokes the first of the named no-arg methods declared on the object's class or a superclass.
        private static Object invokeNoArg(Object host, String... names) {
            // A NoSuchMethodException climbs to the superclass, while any other failure moves on
            // to the next name; a method that is found and returns null ends the search with null.
            if (host == null) return null;
            for (String name : names) {
                Class<?> type = host.getClass();
                while (type != null) {
                    try {
                        Method method = type.getDeclaredMethod(name);
                        method.setAccessible(true);
                        return method.invoke(host);
                    } catch (NoSuchMethodException ignored) {
                        type = type.getSuperclass();
                    } catch (Throwable ignored) {
                        break;
                    }
                }
            }
            return null;
        }

        /**
         * An Iterator becomes an Iterable that hands back the same iterator each time, so it
         * supports only one pass.
         */
        private static Iterable<?> asIterable(Object value) {
            if (value instanceof Iterable<?> iterable) return iterable;
            if (value instanceof Iterator<?> iterator) {
                return new Iterable<Object>() {
                    @Override
                    public Iterator<Object> iterator() { return (Iterator<Object>) iterator; }
                };
            }
            return null;
        }

        /**
         * Walks the superclass chain, so any subclass of a class named Mob, or of
         * net.minecraft.world.entity.Mob, counts as a mob.
         */
        private static boolean isMob(Object entity) {
            Class<?> type = entity.getClass();
            while (type != null) {
                String simple = type.getSimpleName();
                String name = type.getName();
                if ("Mob".equals(simple) || name.equals("net.minecraft.world.entity.Mob")) return true;
                type = type.getSuperclass();
            }
            return false;
        }
    }
}
