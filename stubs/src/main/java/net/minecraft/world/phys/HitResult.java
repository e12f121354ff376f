// Stand-in for Minecraft's HitResult: what a ray met.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK }

    private final Type type;

    protected HitResult(Type type) {
        this.type = type;
    }

    /** getType */
    public Type m_6662_() {
        return type;
    }
}
