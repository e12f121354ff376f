// Stand-in for FTB Chunks' admin commands: claims and unclaims one chunk at a time for a name,
// and keeps each name's extra claim allowance. Each command needs permission level 2.
package dev.ftb.mods.ftbchunks;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Claims and extra allowances are kept only in memory in this stub, unlike FTB Chunks, which saves
 * them with the world.
 */
public class FTBChunks {
    /** "dimension chunkX chunkZ" to the name that holds it. */
    private final Map<String, String> claims = new TreeMap<>();
    private final Map<String, Integer> extraClaimChunks = new HashMap<>();

    public Map<String, String> claims() {
        return Collections.unmodifiableMap(claims);
    }

    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("ftbchunks")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("admin")
                        .then(Commands.m_82127_("claim_as").then(area(true)))
                        .then(Commands.m_82127_("unclaim_as").then(area(false)))
                        .then(Commands.m_82127_("extra_claim_chunks")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .then(Commands.m_82127_("add")
                                                .then(Commands.m_82129_("n", anyInteger())
                                                        .executes(this::addExtraClaimChunks)))))));
    }

    private static IntegerArgumentType anyInteger() {
        return IntegerArgumentType.integer(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** name radius x z dimension, where x z is a block; only the chunk holding it changes. */
    private RequiredArgumentBuilder<CommandSourceStack, String> area(boolean claim) {
        // FTB Chunks takes a team here, whereas this stub takes any single word and checks it
        // against nothing.
        return Commands.m_82129_("name", StringArgumentType.word())
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                        .then(Commands.m_82129_("x", anyInteger())
                                .then(Commands.m_82129_("z", anyInteger())
                                        .then(Commands.m_82129_("dimension", StringArgumentType.word())
                                                .executes(ctx -> changeClaim(ctx, claim))))));
    }

    private int changeClaim(CommandContext<CommandSourceStack> ctx, boolean claim) {
        String name = StringArgumentType.getString(ctx, "name");
        int chunkX = IntegerArgumentType.getInteger(ctx, "x") >> 4;
        int chunkZ = IntegerArgumentType.getInteger(ctx, "z") >> 4;
        String dimension = StringArgumentType.getString(ctx, "dimension");
        String chunk = dimension + " " + chunkX + " " + chunkZ;
        String where = "chunk (" + chunkX + ", " + chunkZ + ") in " + dimension;
        String holder = claims.get(chunk);
        if (claim && holder != null && !holder.equals(name)) {
            ctx.getSource().m_81352_(Component.m_237113_("Cannot claim " + where + " for " + name + ": " + holder + " holds it"));
            return 0;
        }
        if (!claim && !name.equals(holder)) {
            ctx.getSource().m_81352_(Component.m_237113_("Cannot unclaim " + where + ": " + name + " does not hold it"));
            return 0;
        }
        if (claim) claims.put(chunk, name); else claims.remove(chunk);
        ctx.getSource().m_288197_(() -> Component.m_237113_(name + (claim ? " claimed " : " unclaimed ") + where), true);
        return 1;
    }

    private int addExtraClaimChunks(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        int total = extraClaimChunks.merge(name, IntegerArgumentType.getInteger(ctx, "n"), Integer::sum);
        ctx.getSource().m_288197_(() -> Component.m_237113_(name + " extra claim chunks: " + total), true);
        return 1;
    }
}
