// Stand-in for Minecraft's client object: Minecraft cannot be had here. It holds only the members
// that Nitwit looks up by name: the video options, the level and the integrated server.
package net.minecraft.client;

import net.minecraft.class_1937;

public class Minecraft {
    public final Options options = new Options();
    /** Non-null while the player is in a world. */
    public volatile class_1937 level;
    public volatile Object singleplayerServer;

    public Object getSingleplayerServer() {
        return singleplayerServer;
    }

    public static final class Options {
        public final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
        public final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>(1.0D);
        public final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
        public final OptionInstance<Integer> simulationDistance = new OptionInstance<>(12);
        public final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    }

    public static final class OptionInstance<T> {
        private volatile T value;

        OptionInstance(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public enum ParticleStatus { ALL, DECREASED, MINIMAL }
}
