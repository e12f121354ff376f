// Stand-in for Minecraft's ItemStack: what a hand holds; an empty hand holds no item.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    /** is */
    public boolean m_150930_(Item item) {
        return this.item == item;
    }
}
