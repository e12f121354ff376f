// Stand-in for Minecraft's Items: only the stick.
package net.minecraft.world.item;

public class Items {
    /** STICK */
    public static final Item f_42398_ = new Item();
}
