// Stand-in for Minecraft's class_1937, a world level: Minecraft cannot be had here.
package net.minecraft;

public class class_1937 {
    /** True on the client's copy of a level. */
    public boolean field_9236;
}
