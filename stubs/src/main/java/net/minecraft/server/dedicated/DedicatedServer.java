// Stand-in for a Forge dedicated server with FTB Chunks: loads one @Mod class as Forge does, posts
// the server events, and takes console lines (see the README for the lines it reads).
package net.minecraft.server.dedicated;

import com.mojang.brigadier.CommandDispatcher;
import dev.ftb.mods.ftbchunks.FTBChunks;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class DedicatedServer extends MinecraftServer {
    private final FTBChunks ftbChunks = new FTBChunks();
    private Object mod;

    public DedicatedServer(PrintStream out) {
        super(out);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: DedicatedServer <@Mod class name>");
            System.exit(2);
        }
        DedicatedServer server = new DedicatedServer(System.out);
        server.start(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.console(line)) {
            // Each line is handled in console().
        }
        server.stop();
    }

    public FTBChunks ftbChunks() {
        return ftbChunks;
    }

    /** Constructs the mod, subscribes it, hands it the dispatcher, and starts the server. */
    public void start(String modClassName) throws ReflectiveOperationException {
        Class<?> modClass = Class.forName(modClassName);
        mod = modClass.getDeclaredConstructor().newInstance();
        Mod.EventBusSubscriber subscriber = modClass.getAnnotation(Mod.EventBusSubscriber.class);
        // Only a FORGE-bus subscriber is registered, and its modid and dist values are not
        // checked; Forge also registers MOD-bus subscribers on the mod's own bus and skips those
        // for another mod or side.
        if (subscriber != null && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
            MinecraftForge.EVENT_BUS.register(modClass);
        }
        CommandDispatcher<CommandSourceStack> dispatcher = m_129892_().m_82094_();
        ftbChunks.register(dispatcher);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Only the starting event is posted; Forge also posts ServerAboutToStartEvent before it
        // and ServerStartedEvent once the server is up.
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
    }

    /** Posts the stopping event and drops the mod's subscriptions, as the end of the process would. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        MinecraftForge.EVENT_BUS.unregister(mod);
        MinecraftForge.EVENT_BUS.unregister(mod.getClass());
    }

    /** Handles one console line; false once the server should stop. */
    public boolean console(String line) {
        // Only leading blanks go: a trailing space asks "tab" for the next word.
        String text = line.stripLeading();
        String[] words = text.split(" +");
        try {
            switch (words[0]) {
                case "stop":
                    return false;
                case "join":
                    players.put(words[1], new ServerPlayer(this, words[1],
                            new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])),
                            level(words[5]), Integer.parseInt(words[6])));
                    break;
                case "as":
                    ServerPlayer player = player(words[1]);
                    String command = text.split(" +", 3)[2];
                    if (words[2].equals("tab")) {
                        suggest(player.m_20203_(), command.substring(command.indexOf(' ') + 1));
                    } else {
                        perform(player.m_20203_(), command);
                    }
                    break;
                case "tab":
                    suggest(m_129893_(), text.substring(4));
                    break;
                case "click":
                    ServerPlayer clicker = player(words[1]);
                    BlockPos pos = new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                    MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(clicker, InteractionHand.MAIN_HAND, pos));
                    break;
                case "use":
                    ServerPlayer user = player(words[1]);
                    user.lookAlong(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(user, InteractionHand.MAIN_HAND));
                    break;
                default:
                    perform(m_129893_(), text.strip());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            tell("Server", Component.m_237113_("Cannot read console line '" + line + "': " + e.getMessage()), true);
        }
        return true;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " has joined");
        return player;
    }

    private void perform(CommandSourceStack source, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        m_129892_().m_242674_(m_129892_().m_82094_().parse(cmd, source), cmd);
    }

    private void suggest(CommandSourceStack source, String partial) {
        String cmd = partial.startsWith("/") ? partial.substring(1) : partial;
        CommandDispatcher<CommandSourceStack> dispatcher = m_129892_().m_82094_();
        var suggestions = dispatcher.getCompletionSuggestions(dispatcher.parse(cmd, source)).join();
        source.m_288197_(() -> Component.m_237113_("Suggestions: " + String.join(", ", suggestions.getList())), false);
    }
}
