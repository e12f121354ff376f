// Stand-in for Forge's PlayerInteractEvent: a player's right-click on a block or into the air.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public abstract class PlayerInteractEvent extends Event {
    private final ServerPlayer player;
    private final InteractionHand hand;
    private final BlockPos pos;

    protected PlayerInteractEvent(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        this.player = player;
        this.hand = hand;
        this.pos = pos;
    }

    public Level getLevel() { return player.m_9236_(); }
    /**
     * Gives a ServerPlayer in this stub, whereas Forge's event gives a Player because it also
     * fires on the client.
     */
    public ServerPlayer getEntity() { return player; }
    public InteractionHand getHand() { return hand; }
    public BlockPos getPos() { return pos; }

    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(ServerPlayer player, InteractionHand hand, BlockPos pos) {
            super(player, hand, pos);
        }
    }

    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(ServerPlayer player, InteractionHand hand) {
            super(player, hand, player.m_20183_());
        }
    }
}
