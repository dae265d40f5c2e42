// Stand-in for Minecraft's class_746, the local player: Minecraft cannot be had here.
package net.minecraft;

public class class_746 {
}
