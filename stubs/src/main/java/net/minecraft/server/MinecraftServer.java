// Stand-in for Minecraft's MinecraftServer: its commands, online players and levels, all on one
// thread. Every message that reaches a source or a player is printed with whom it went to.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MinecraftServer {
    public static final String OVERWORLD = "minecraft:overworld";

    private final PrintStream out;
    private final Commands commands = new Commands();
    protected final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerLevel> levels = new HashMap<>();

    public MinecraftServer(PrintStream out) {
        this.out = out;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** getPlayerNames */
    public String[] m_7641_() {
        return players.keySet().toArray(new String[0]);
    }

    /** createCommandSourceStack: the console, at permission level 4, in the overworld. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, "Server", 4, null, level(OVERWORLD));
    }

    /** Runs the task at once: the caller is already on the only server thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public ServerLevel level(String dimension) {
        return levels.computeIfAbsent(dimension, ServerLevel::new);
    }

    public void tell(String to, Component message, boolean failure) {
        out.println("[" + to + "] " + (failure ? "FAILURE: " : "") + message.getString());
    }
}
