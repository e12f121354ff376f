// Stand-in for Minecraft's ClipContext: a ray from one point to another, cast by a player.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    public enum Block { OUTLINE }
    public enum Fluid { NONE }

    private final Vec3 from;
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, ServerPlayer entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
}
