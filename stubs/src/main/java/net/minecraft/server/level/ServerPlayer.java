// Stand-in for Minecraft's ServerPlayer: a joined player standing at a block, holding a stick in
// the main hand, with an offline-mode UUID made from the name.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ServerPlayer {
    private static final double EYE_HEIGHT = 1.62;

    private final MinecraftServer server;
    private final GameProfile profile;
    private final BlockPos pos;
    private final ServerLevel level;
    private final int permissionLevel;
    private Vec3 view = new Vec3(0, 0, 1);

    public ServerPlayer(MinecraftServer server, String name, BlockPos pos, ServerLevel level, int permissionLevel) {
        this.server = server;
        this.profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.pos = pos;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    /** blockPosition */
    public BlockPos m_20183_() { return pos; }
    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }
    /** getUUID */
    public UUID m_20148_() { return profile.getId(); }
    /** level */
    public Level m_9236_() { return level; }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? new ItemStack(Items.f_42398_) : ItemStack.EMPTY;
    }

    /** getEyePosition */
    public Vec3 m_20299_(float partialTick) {
        // Block centre plus a fixed standing eye height; Minecraft uses the entity's exact
        // position and an eye height that depends on pose.
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + EYE_HEIGHT, pos.m_123343_() + 0.5);
    }

    /** getViewVector: a unit vector. */
    public Vec3 m_20252_(float partialTick) { return view; }

    public void lookAlong(double dx, double dy, double dz) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        view = new Vec3(dx / length, dy / length, dz / length);
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        server.tell(profile.getName(), message, false);
    }

    /** createCommandSourceStack */
    public CommandSourceStack m_20203_() {
        // The permission level is the one given when joining, where Minecraft looks it up from the
        // server's operator list.
        return new CommandSourceStack(server, profile.getName(), permissionLevel, this, level);
    }
}
