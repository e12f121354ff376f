// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level,
// in which level. Messages sent to it are printed by the server with the source's name.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;
    private final ServerPlayer player;
    private final ServerLevel level;

    public CommandSourceStack(MinecraftServer server, String name, int permissionLevel, ServerPlayer player, ServerLevel level) {
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.player = player;
        this.level = level;
    }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** withPermission */
    public CommandSourceStack m_81325_(int permissionLevel) {
        return new CommandSourceStack(server, name, permissionLevel, player, level);
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        server.tell(name, message, true);
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // Ignores allowLogging, whereas Minecraft also relays the message to other operators when
        // it is true.
        server.tell(name, message.get(), false);
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** getLevel */
    public ServerLevel m_81372_() { return level; }
}
