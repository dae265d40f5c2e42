/*
 * Builds short text summaries of heap, garbage collection and process CPU for the tick warnings.
 * heapSummary reports Runtime memory in MiB and sums collection counts and times over all
 * collector beans. processCpuSummary formats the process CPU load as a percentage. Both reach
 * java.lang.management by reflection and return an "unavailable" wording instead of throwing.
 */
package com.fentaria.core;

/**
 * Small diagnostic reflection helpers.
 */
public final class RuntimeTelemetry {
    private RuntimeTelemetry() {
    }

    public static String heapSummary() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates, so 1.5 MiB in use reports as 1.
        long used = Math.max(0L, runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L;
        long total = runtime.totalMemory() / 1_048_576L;
        long max = runtime.maxMemory() / 1_048_576L;
        long collections = 0L;
        long gcMillis = 0L;

        try {
            Class<?> managementFactory = Class.forName("java.lang.management.ManagementFactory");
            Object beans = managementFactory.getMethod("getGarbageCollectorMXBeans").invoke(null);
            if (beans instanceof Iterable<?>) {
                for (Object bean : (Iterable<?>) beans) {
                    // The bean's own class is not accessible, so its methods are called through
                    // the public interface.
                    Class<?> beanClass = Class.forName("java.lang.management.GarbageCollectorMXBean");
                    // Beans report -1 when a figure is undefined; only positive values are added,
                    // so such beans add nothing.
                    long count = numeric(beanClass.getMethod("getCollectionCount").invoke(bean), -1L);
                    long time = numeric(beanClass.getMethod("getCollectionTime").invoke(bean), -1L);
                    if (count > 0) collections += count;
                    if (time > 0) gcMillis += time;
                }
                // Returned only when the bean list was iterable; otherwise the method falls
                // through to the plain Runtime figures.
                return used + "/" + max + " MiB used (" + total + " MiB committed), GC="
                        + collections + " collections/" + gcMillis + " ms";
            }
        } catch (Throwable ignored) {
            // GC metrics unavailable; fall through to Runtime figures only.
        }
        return used + "/" + max + " MiB used (" + total + " MiB committed), GC metrics unavailable";
    }

    public static String processCpuSummary() {
        try {
            Class<?> managementFactory = Class.forName("java.lang.management.ManagementFactory");
            Object os = managementFactory.getMethod("getOperatingSystemMXBean").invoke(null);
            // The method is called through the public extended interface, since the bean's own
            // class is not accessible. A runtime lacking it, or any other failure, reports
            // unavailable.
            for (Class<?> cursor = Class.forName("com.sun.management.OperatingSystemMXBean"); cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    Object value = cursor.getMethod("getProcessCpuLoad").invoke(os);
                    if (value instanceof Number) {
                        double load = ((Number) value).doubleValue();
                        // A negative load means no reading is available yet; a reading of 0.254
                        // formats as "25%".
                        if (Double.isFinite(load) && load >= 0.0D) {
                            return String.format("%.0f%%", load * 100.0D);
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {
            return "unavailable on this Java runtime";
        }
        // Reached when no lookup yielded a finite, non-negative number, for example when the load
        // is negative.
        return "unavailable on this Java runtime";
    }

    private static long numeric(Object value, long fallback) {
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }
}
