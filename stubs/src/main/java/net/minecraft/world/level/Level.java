// Stand-in for Minecraft's Level: one dimension of a flat world, solid at y 63 and below, air above.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Level {
    private static final int TOP_SOLID_Y = 63;
    private static final int STEPS_PER_BLOCK = 16;

    private final ResourceKey<Level> dimension;

    public Level(String dimension) {
        this.dimension = new ResourceKey<>(new ResourceLocation(dimension));
    }

    /** isClientSide: this is always the server's copy. */
    public boolean m_5776_() {
        return false;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** clip: walks the ray from its start to its end and gives the first solid block. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * STEPS_PER_BLOCK));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            BlockPos pos = new BlockPos((int) Math.floor(from.x + dx * t), (int) Math.floor(from.y + dy * t), (int) Math.floor(from.z + dz * t));
            if (pos.m_123342_() <= TOP_SOLID_Y) return new BlockHitResult(HitResult.Type.BLOCK, pos);
        }
        return new BlockHitResult(HitResult.Type.MISS, new BlockPos((int) Math.floor(to.x), (int) Math.floor(to.y), (int) Math.floor(to.z)));
    }
}
