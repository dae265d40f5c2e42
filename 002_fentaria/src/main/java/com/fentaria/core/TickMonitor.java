/*
 * Times server or client ticks, one shared instance per side, and logs a warning when a window of
 * ticks looks slow. start stamps the time, and end measures the elapsed time and adds it to a
 * running window. Every 200 ticks it samples entity counts by reflection and checks the window's
 * average and worst tick. It warns at most once per 30 s, adding heap and CPU text from
 * RuntimeTelemetry, and resets the window whether or not it warned. EntityCounts looks up worlds
 * and entity collections by method and field names, walking class hierarchies, and reports -1
 * whenever they cannot be read.
 */
package com.fentaria.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Logger;

/** Multi-version compatible diagnostics for server and client ticks. */
public final class TickMonitor {
    private static final Logger LOG = Logger.getLogger("Nitwit");

    public static final TickMonitor SERVER = new TickMonitor("server");
    public static final TickMonitor CLIENT = new TickMonitor("client");

    private final String side;
    /**
     * Zero means no tick is in progress; end() resets it so that a missing start() is ignored.
     */
    private long tickStartNanos;
    private long windowTotalNanos;
    private long windowMaxNanos;
    private int windowTicks;
    private long tickNumber;
    private long lastReportNanos;
    private long lastEntityCountNanos;
    /**
     * -1 marks counts as unknown, which the report wording checks for.
     */
    private int lastEntityCount = -1;
    private int lastMobCount = -1;

    private TickMonitor(String side) {
        this.side = side;
    }

    public void announce(String targetSide) {
        LOG.info("Nitwit diagnostics active on "
                + targetSide
                + ". No AI, animation, tick-rate, rendering, or entity-count changes are enabled.");
    }

    public void start() {
        this.tickStartNanos = System.nanoTime();
    }

    public void end(Object source, boolean client) {
        long now = System.nanoTime();
        if (tickStartNanos == 0L) return;
        long elapsed = now - tickStartNanos;
        tickStartNanos = 0L;
        // A tick longer than 10 s is dropped as a stall, but its start stamp is still cleared.
        if (elapsed <= 0L || elapsed > 10_000_000_000L) return;

        windowTotalNanos += elapsed;
        windowTicks++;
        if (elapsed > windowMaxNanos) windowMaxNanos = elapsed;
        tickNumber++;

        // Counts every accepted tick, so at 20 ticks per second a window covers about 10 s of
        // play.
        if (tickNumber % 200L == 0L) {
            EntityCounts counts = EntityCounts.sample(source, client);
            lastEntityCount = counts.entities;
            lastMobCount = counts.mobs;
            lastEntityCountNanos = now;

            long averageNanos = windowTicks == 0 ? 0L : windowTotalNanos / windowTicks;
            // Either a sustained average of 20 ms or more, or a single tick of 100 ms or more,
            // marks the window as slow.
            boolean laggy = averageNanos >= 20_000_000L || windowMaxNanos >= 100_000_000L;
            boolean reportDue = now - lastReportNanos >= 30_000_000_000L;
            if (laggy && reportDue) {
                // mobs is -1 only when sampling failed, in which case entities is also -1.
                String entitySummary = lastMobCount >= 0
                        ? "loaded mobs=" + lastMobCount + ", loaded entities=" + lastEntityCount
                        : "loaded entity count unavailable for this build";
                String target = client ? "client main-thread tick time" : "server tick time";
                LOG.warning(String.format(
                        "Nitwit sample (%s): average tick %.2f ms, worst tick %.2f ms over %d ticks; %s. %s Runtime=%s; CPU=%s",
                        target,
                        averageNanos / 1_000_000.0,
                        windowMaxNanos / 1_000_000.0,
                        windowTicks,
                        entitySummary,
                        client
                                ? "This is not a GPU/frame-time measurement."
                                : "Ticks above 50 ms can reduce TPS.",
                        RuntimeTelemetry.heapSummary(),
                        RuntimeTelemetry.processCpuSummary()));
                lastReportNanos = now;
            }

            // Reset every 200 ticks even when nothing was logged, so each report describes only
            // the latest window.
            windowTotalNanos = 0L;
            windowMaxNanos = 0L;
            windowTicks = 0;
        }
    }

    private static final class EntityCounts {
        final int entities;
        final int mobs;

        EntityCounts(int entities, int mobs) {
            this.entities = entities;
            this.mobs = mobs;
        }

        static EntityCounts sample(Object source, boolean client) {
            // Every failure path returns -1 for both counts, not zero, so "unknown" is not
            // mistaken for an empty world.
            if (source == null) return new EntityCounts(-1, -1);
            int entities = 0;
            int mobs = 0;
            int worlds = 0;
            Iterable<?> worldIterable = null;

            if (client) {
                // The client has a single current level, wrapped so that it can share the server's
                // iteration loop below.
                Object clientLevel = findClientLevel(source);
                if (clientLevel != null) {
                    worldIterable = Collections.singletonList(clientLevel);
                }
            } else {
                // The server exposes all of its levels, tried under either method name.
                Object worldSource = invokeNoArg(source, "getAllLevels", "getWorlds");
                worldIterable = asIterable(worldSource);
            }
            if (worldIterable == null) return new EntityCounts(-1, -1);

            try {
                for (Object world : worldIterable) {
                    if (world == null) continue;
                    worlds++;
                    Iterable<?> entitiesIterable = findEntityIterable(world, client);
                    if (entitiesIterable == null) continue;
                    for (Object entity : entitiesIterable) {
                        if (entity == null) continue;
                        entities++;
                        if (isMob(entity)) mobs++;
                    }
                }
            } catch (Throwable ignored) {
                // Omit counts when the entity collections can't be read.
                return new EntityCounts(-1, -1);
            }
            // Zero worlds visited also means unknown rather than zero entities.
            return worlds == 0 ? new EntityCounts(-1, -1) : new EntityCounts(entities, mobs);
        }

        /**
         * Tries the level or world accessor first, then any field with those names up the
         * superclass chain, forcing access. A value counts only if its class name looks like a
         * level.
         */
        private static Object findClientLevel(Object minecraftOrGameInstance) {
            Object level = invokeNoArg(minecraftOrGameInstance, "level", "world");
            if (looksLikeLevel(level)) return level;
            Class<?> cursor = minecraftOrGameInstance.getClass();
            while (cursor != null) {
                for (Field field : cursor.getDeclaredFields()) {
                    if (!field.getName().equalsIgnoreCase("level")
                            && !field.getName().equalsIgnoreCase("world")) continue;
                    try {
                        field.setAccessible(true);
                        Object value = field.get(minecraftOrGameInstance);
                        if (looksLikeLevel(value)) return value;
                    } catch (Throwable ignored) {
                    }
                }
                cursor = cursor.getSuperclass();
            }
            return null;
        }

        private static boolean looksLikeLevel(Object value) {
            // The check is only by name: any class whose simple name contains "Level" or "World"
            // passes.
            return value != null && (value.getClass().getSimpleName().contains("Level")
                    || value.getClass().getSimpleName().contains("World"));
        }

        private static Iterable<?> findEntityIterable(Object world, boolean client) {
            // The client tries the render list first; both sides then fall back through the same
            // general method names in order.
            String[] worldMethods = client
                    ? new String[]{"entitiesForRendering", "getAllEntities", "entities", "getEntities"}
                    : new String[]{"getAllEntities", "entities", "getEntities"};
            for (String name : worldMethods) {
                Object direct = invokeNoArg(world, name);
                Iterable<?> iterable = asIterable(direct);
                if (iterable != null) return iterable;
                // A non-iterable result is treated as a container and asked for its contents
                // through getAll, getAllEntities or iterator.
                if (direct != null) {
                    Object nestedSource = invokeNoArg(direct, "getAll", "getAllEntities", "iterator");
                    iterable = asIterable(nestedSource);
                    if (iterable != null) return iterable;
                }
            }
            return null;
        }

        /**
         * Each name is looked up from the runtime class upward. Any other failure, such as access
         * or an exception from the call, moves on to the next name. The first method found returns
         * its result even when that is null, so later names are not tried.
         */
        private static Object invokeNoArg(Object target, String... names) {
            if (target == null) return null;
            for (String name : names) {
                Class<?> cursor = target.getClass();
                while (cursor != null) {
                    try {
                        Method method = cursor.getDeclaredMethod(name);
                        method.setAccessible(true);
                        return method.invoke(target);
                    } catch (NoSuchMethodException ignored) {
                        cursor = cursor.getSuperclass();
                    } catch (Throwable ignored) {
                        break;
                    }
                }
            }
            return null;
        }

        private static Iterable<?> asIterable(Object value) {
            if (value instanceof Iterable<?>) return (Iterable<?>) value;
            if (value instanceof Iterator<?>) {
                final Iterator<?> iterator = (Iterator<?>) value;
                // Wrapping an Iterator gives a single-pass Iterable: every call to iterator()
                // hands back the same, possibly exhausted, iterator.
                return new Iterable<Object>() {
                    @Override
                    public Iterator<Object> iterator() {
                        @SuppressWarnings("unchecked")
                        Iterator<Object> cast = (Iterator<Object>) iterator;
                        return cast;
                    }
                };
            }
            return null;
        }

        /**
         * Walks the superclass chain and matches either the simple name "Mob" or the full class
         * name, so subclasses of Mob count as mobs.
         */
        private static boolean isMob(Object entity) {
            Class<?> cursor = entity.getClass();
            while (cursor != null) {
                String simple = cursor.getSimpleName();
                String full = cursor.getName();
                if ("Mob".equals(simple) || full.equals("net.minecraft.world.entity.Mob")) {
                    return true;
                }
                cursor = cursor.getSuperclass();
            }
            return false;
        }
    }
}
