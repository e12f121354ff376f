/*
 * Keeps named regions, each a list of chunk positions with an optional owner and linked team, in
 * one static map saved as JSON, and mirrors them into in-world claims by running ftbchunks admin
 * commands. Operators edit regions through /region, players take or give up a region through
 * /country, and right-clicking with the stick item adds square areas of chunks. Each change
 * updates the map under the Test.class lock, saves the whole map, then runs claim commands for the
 * region's owner, or for its team when it has no owner. Loading and saving do nothing until
 * onServerStarting sets the storage path.
 */
package net.brirerix.claimsystem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod("claimsystem")
@Mod.EventBusSubscriber(modid = "claimsystem", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Test {
    /**
     * Names the folder under the config directory that holds regions.json.
     */
    private static final String MODID = "claimsystem";

    /**
     * Pretty printing indents the saved file; loadRegions reads it back with the same instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The type token keeps the generic Map<String, Region> type, so Gson builds the values as
     * Region objects on load and writes Region's fields on save.
     */
    private static final java.lang.reflect.Type REGIONS_TYPE = new TypeToken<Map<String, Region>>() {}.getType();

    /**
     * Keys are always key(name), the lowercased region name, while Region.displayName keeps the
     * casing given at creation, so "Home" and "home" are one region. The map is a plain HashMap,
     * and reads and writes of it go through methods synchronized on Test.class or blocks locked on
     * Test.class. Both use the same monitor, so the nested locking done by the command handlers is
     * reentrant.
     */
    public static final Map<String, Region> regions = new HashMap<>();
    /**
     * Stays null until onServerStarting runs, and again after a failed load; while it is null
     * loadRegions and saveRegions do nothing.
     */
    public static Path storageFile;

    /**
     * Registers the static handlers below on the Forge bus. The EventBusSubscriber annotation
     * registers the same class, and the bus takes a class once.
     */
    public Test() {
        MinecraftForge.EVENT_BUS.register(Test.class);
    }

    /**
     * One saved region. Gson reads and writes these public fields directly, so renaming a field
     * changes its JSON key and a file written before the rename loses that value on load. owner
     * and teamId are null when unset, and claimTarget prefers owner over teamId.
     */
    public static class Region {
        public String displayName;
        /**
         * Insertion order is kept, and the transfer and unclaim loops walk the chunks in that
         * order. The list itself allows duplicates; they are kept out only by the contains checks
         * made before each add.
         */
        public List<ChunkCoord> chunks = new ArrayList<>();
        public String owner;
        public String teamId;

        /**
         * Gson uses this constructor when it builds a Region from JSON, so chunks starts as an
         * empty list unless the file gives it a value.
         */
        public Region() {}
        public Region(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * A chunk position plus the dimension string it belongs to. x and z are chunk indices, which
     * are block coordinates shifted right by 4, not block coordinates.
     */
    public static class ChunkCoord {
        public int x;
        public int z;
        public String dimension;

        public ChunkCoord() {}
        public ChunkCoord(int x, int z, String dimension) {
            this.x = x; this.z = z; this.dimension = dimension;
        }

        /**
         * Equality by value on x, z and dimension lets List.contains and List.remove match a newly
         * built ChunkCoord against the stored ones. Objects.equals makes a null dimension equal
         * only to another null.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChunkCoord that = (ChunkCoord) o;
            return x == that.x && z == that.z && Objects.equals(dimension, that.dimension);
        }

        /**
         * Hashes the same three fields that equals compares, so the two methods stay consistent.
         */
        @Override public int hashCode() {
            return Objects.hash(x, z, dimension);
        }
    }

    /**
     * Turns a region name into its map key. Lowercasing with the ROOT locale makes the key
     * independent of the server's language settings, and a null name gives the empty string
     * instead of throwing.
     */
    private static String key(String name) { return name == null ? "" : name.toLowerCase(Locale.ROOT); }

    /**
     * Returns the region for name, creating and saving it when absent; a new region keeps name as
     * its displayName. The file is written only on creation, so calling this for an existing
     * region writes nothing. As a static synchronized method it takes the Test.class lock, which
     * the create command already holds, so the call nests without blocking.
     */
    public static synchronized Region ensureRegion(String name) {
        String k = key(name);
        Region r = regions.get(k);
        if (r == null) {
            r = new Region(name);
            regions.put(k, r);
            saveRegions();
        }
        return r;
    }

    /**
     * A null name returns null at once instead of being turned into a key; any other name is
     * looked up without regard to case.
     */
    public static synchronized Region getRegion(String name) {
        if (name == null) return null;
        return regions.get(key(name));
    }

    /**
     * Removing a name that is not present leaves the map unchanged but still rewrites the file.
     */
    public static synchronized void deleteRegion(String name) {
        regions.remove(key(name));
        saveRegions();
    }

    /**
     * Finds a region whose owner matches playerName ignoring case and returns its map entry, so
     * callers can compare the entry's key with key(regionName). If several regions had this owner,
     * HashMap order decides which one is returned. The add and claim commands run this check first
     * to keep each player to one region.
     */
    public static synchronized Map.Entry<String, Region> findRegionByOwner(String playerName) {
        if (playerName == null) return null;
        String lower = playerName.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Region> e : regions.entrySet()) {
            Region r = e.getValue();
            if (r.owner != null && r.owner.toLowerCase(Locale.ROOT).equals(lower)) return e;
        }
        return null;
    }

    /**
     * The team a region's chunks are handed back to when it has no owner; null for a null region
     * or a region with no linked team.
     */
    private static String linkedTeam(Region region) {
        return region != null ? region.teamId : null;
    }

    /**
     * Who the region's chunks are claimed for in-world: the owner if set, otherwise the linked
     * team, otherwise null. On null, callers change only the record and run no claim commands.
     */
    private static String claimTarget(Region region) {
        if (region == null) return null;
        if (region.owner != null) return region.owner;
        return region.teamId;
    }

    /**
     * Moves every recorded chunk from the team's claim to the player's. The player's extra
     * allowance is first raised by the full chunk count, then each chunk is unclaimed as the team
     * and claimed as the player at its centre block, and finally the team's allowance is lowered
     * by the number processed. Command results are ignored, so a failing command is reported to
     * the source while the loop goes on. The return value is the number of chunks iterated, which
     * equals chunks.size().
     */
    private static int transferChunksToPlayer(CommandSourceStack source, Region region, String team, String playerName) {
        int total = region.chunks.size();
        if (total > 0) {
            runServerCommand(source, "/ftbchunks admin extra_claim_chunks " + playerName + " add " + total);
        }
        int count = 0;
        for (ChunkCoord c : region.chunks) {
            // Converts a chunk index back to the centre block of that chunk: chunk 3 gives 3*16+8
            // = 56, and chunk -2 gives -32+8 = -24, which lies inside -32..-17, so the conversion
            // also holds for negative chunks.
            int blockX = (c.x << 4) + 8;
            int blockZ = (c.z << 4) + 8;
            // The old holder releases the chunk before the new holder claims it.
            runServerCommand(source, "/ftbchunks admin unclaim_as " + team + " 1 " + blockX + " " + blockZ + " " + c.dimension);
            runServerCommand(source, "/ftbchunks admin claim_as " + playerName + " 1 " + blockX + " " + blockZ + " " + c.dimension);
            count++;
        }
        if (count > 0) {
            // The leading minus turns "add" into a reduction; for 5 chunks the command ends in
            // "add -5".
            runServerCommand(source, "/ftbchunks admin extra_claim_chunks " + team + " add -" + count);
        }
        return count;
    }

    /**
     * Mirror of transferChunksToPlayer with the roles swapped: the team's allowance grows by the
     * chunk count, each chunk is unclaimed as the player and claimed as the team, then the
     * player's allowance drops by the count. The /country unclaim and /region player remove
     * commands use it to hand a region's chunks back.
     */
    private static int transferChunksToTeam(CommandSourceStack source, Region region, String playerName, String team) {
        int total = region.chunks.size();
        if (total > 0) {
            runServerCommand(source, "/ftbchunks admin extra_claim_chunks " + team + " add " + total);
        }
        int count = 0;
        for (ChunkCoord c : region.chunks) {
            int blockX = (c.x << 4) + 8;
            int blockZ = (c.z << 4) + 8;
            runServerCommand(source, "/ftbchunks admin unclaim_as " + playerName + " 1 " + blockX + " " + blockZ + " " + c.dimension);
            runServerCommand(source, "/ftbchunks admin claim_as " + team + " 1 " + blockX + " " + blockZ + " " + c.dimension);
            count++;
        }
        if (count > 0) {
            runServerCommand(source, "/ftbchunks admin extra_claim_chunks " + playerName + " add -" + count);
        }
        return count;
    }

    /**
     * Runs one command string through the server's dispatcher and returns its result. It returns
     * -1 when the source, the command or the server is null, or when anything is thrown. The
     * command runs with a source derived from originatingSource by m_81325_(4). Any failure
     * message is sent to originatingSource.
     */
    private static int runServerCommand(CommandSourceStack originatingSource, String command) {
        if (originatingSource == null || command == null) return -1;
        MinecraftServer server = originatingSource.m_81377_();
        if (server == null) return -1;
        // Strips one leading slash because the dispatcher parses command text without it; every
        // caller here builds strings that start with "/".
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        System.out.println("[ClaimSystem] Running command: " + cmd);
        try {
            CommandSourceStack source = originatingSource.m_81325_(4);
            CommandDispatcher<CommandSourceStack> dispatcher = server.m_129892_().m_82094_();
            // Parsing and running are separate steps: parse builds ParseResults against the
            // derived source, and the server's command manager then runs those results along with
            // the raw text.
            com.mojang.brigadier.ParseResults<CommandSourceStack> parse = dispatcher.parse(cmd, source);
            return server.m_129892_().m_242674_(parse, cmd);
        } catch (Throwable t) {
            System.err.println("[ClaimSystem] Failed to execute command: " + cmd + " -> " + t);
            originatingSource.m_81352_(net.minecraft.network.chat.Component.m_237113_("[ClaimSystem] Command failed: /" + cmd + " (" + t.getMessage() + ")"));
            return -1;
        }
    }

    /**
     * Offers each region's displayName, in its original casing, as a completion and skips regions
     * without one. The lock keeps the map from changing while it is iterated.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestRegions(SuggestionsBuilder builder) {
        synchronized (Test.class) {
            for (Region r : regions.values()) {
                if (r.displayName != null) builder.suggest(r.displayName);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Offers each name in the server's m_7641_() list and returns an empty suggestion set when
     * there is no server. The player argument is a free word, so names missing from this list are
     * still accepted.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestPlayers(CommandSourceStack source, SuggestionsBuilder builder) {
        MinecraftServer server = source.m_81377_();
        if (server != null) {
            for (String name : server.m_7641_()) {
                builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Suggests "~" and the sender's current block X or Z as a plain integer, with isX choosing the
     * axis. When getting the ServerPlayer throws, only "~" is offered.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestCoordinate(
            CommandSourceStack source, SuggestionsBuilder builder, boolean isX) {
        try {
            ServerPlayer player = source.m_81375_();
            int val = isX
                    ? player.m_20183_().m_123341_()
                    : player.m_20183_().m_123343_();
            builder.suggest("~");
            builder.suggest(String.valueOf(val)); // integer
        } catch (Exception e) {
            builder.suggest("~");
        }
        return builder.buildFuture();
    }

    /**
     * Registers both command trees each time the event fires, on the dispatcher the event
     * supplies.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        registerRegionCommands(d);
        registerCountryCommands(d);
    }

    /**
     * Builds the whole /region tree. Only this root carries the m_6761_(2) requirement, and it
     * applies to every subcommand below it; /country is registered without one. Subcommands return
     * 1 on success and 0 after sending an error.
     */
    private static void registerRegionCommands(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> regionRoot = Commands.m_82127_("region")
                .requires(src -> src.m_6761_(2));

        LiteralArgumentBuilder<CommandSourceStack> createNode = Commands.m_82127_("create");
        RequiredArgumentBuilder<CommandSourceStack, String> createNameArg = Commands.m_82129_("name", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        // The existence check and the creation happen inside one lock, so two create commands for
        // the same name cannot both pass the check; the second one finds the key and is refused.
        createNode = createNode.then(createNameArg.executes(ctx -> {
            String name = StringArgumentType.getString(ctx, "name");
            synchronized (Test.class) {
                if (regions.containsKey(key(name))) {
                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + name + "' already exists."));
                    return 0;
                }
                ensureRegion(name);
            }
            // The reply is sent after the lock is released; by then ensureRegion has already saved
            // the new region.
            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + name + "' created. Link it to a team with /region team set " + name + " <teamId>."), false);
            return 1;
        }));
        regionRoot = regionRoot.then(createNode);

        LiteralArgumentBuilder<CommandSourceStack> removeNode = Commands.m_82127_("remove");
        RequiredArgumentBuilder<CommandSourceStack, String> removeNameArg = Commands.m_82129_("name", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        removeNode = removeNode.then(removeNameArg.executes(ctx -> {
            String name = StringArgumentType.getString(ctx, "name");

            Region regionToRemove;
            synchronized (Test.class) {
                if (!regions.containsKey(key(name))) {
                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + name + "' does not exist."));
                    return 0;
                }
                // The region is read under the lock, and the unclaim commands below run after the
                // lock is released.
                regionToRemove = regions.get(key(name));
            }

            // Chunks are released for whoever holds them now: the owner if set, otherwise the
            // team. With neither, no commands run and the chunks are only dropped from the record.
            String target = claimTarget(regionToRemove);
            if (regionToRemove != null && target != null) {
                int count = 0;
                for (ChunkCoord c : regionToRemove.chunks) {
                    // Centre block of the chunk, computed the same way as in
                    // transferChunksToPlayer.
                    int blockX = (c.x << 4) + 8;
                    int blockZ = (c.z << 4) + 8;
                    runServerCommand(ctx.getSource(), "/ftbchunks admin unclaim_as " + target + " 1 " + blockX + " " + blockZ + " " + c.dimension);
                    count++;
                }
                if (count > 0) {
                    // Lowers the allowance by one per chunk unclaimed, matching the per-chunk
                    // increase the claim paths make.
                    runServerCommand(ctx.getSource(), "/ftbchunks admin extra_claim_chunks " + target + " add -" + count);
                }
            }

            synchronized (Test.class) {
                // Deletes by name rather than by the held reference; deleteRegion also saves the
                // file.
                deleteRegion(name);
            }
            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + name + "' removed."), false);
            return 1;
        }));
        regionRoot = regionRoot.then(removeNode);

        LiteralArgumentBuilder<CommandSourceStack> listNode = Commands.m_82127_("list").executes(ctx -> {
            synchronized (Test.class) {
                if (regions.isEmpty()) {
                    ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("No regions defined."), false);
                } else {
                    StringJoiner sj = new StringJoiner(", ");
                    // Regions appear in HashMap order, which is not alphabetical and can change as
                    // regions are added; a null displayName is shown as "unnamed".
                    for (Region r : regions.values()) sj.add(r.displayName != null ? r.displayName : "unnamed");
                    ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Regions (" + regions.size() + "): " + sj.toString()), false);
                }
            }
            return 1;
        });
        regionRoot = regionRoot.then(listNode);

        LiteralArgumentBuilder<CommandSourceStack> teamRoot = Commands.m_82127_("team");

        // teamId is a greedy string, so it takes the rest of the line, spaces included, and has to
        // stay the last argument. Setting a team changes only the record; chunks already claimed
        // in-world stay with whoever claimed them.
        LiteralArgumentBuilder<CommandSourceStack> teamSet = Commands.m_82127_("set")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .then(Commands.m_82129_("teamId", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String regionName = StringArgumentType.getString(ctx, "region");
                                    String teamId = StringArgumentType.getString(ctx, "teamId");
                                    Region region = getRegion(regionName);
                                    if (region == null) {
                                        ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                        return 0;
                                    }
                                    synchronized (Test.class) {
                                        region.teamId = teamId;
                                        saveRegions();
                                    }
                                    ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' linked to team '" + teamId + "'."), false);
                                    return 1;
                                })));
        teamRoot = teamRoot.then(teamSet);

        // Unlinks the team in the record only. No claim commands run, so chunks claimed for the
        // team stay claimed. Afterwards claimTarget can return only the owner, and /country claim
        // refuses the region until a team is set again.
        LiteralArgumentBuilder<CommandSourceStack> teamClear = Commands.m_82127_("clear")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .executes(ctx -> {
                            String regionName = StringArgumentType.getString(ctx, "region");
                            Region region = getRegion(regionName);
                            if (region == null) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                return 0;
                            }
                            synchronized (Test.class) {
                                region.teamId = null;
                                saveRegions();
                            }
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' unlinked from its team."), false);
                            return 1;
                        }));
        teamRoot = teamRoot.then(teamClear);

        // Reports the linked team; it reads the field without taking the lock.
        LiteralArgumentBuilder<CommandSourceStack> teamShow = Commands.m_82127_("show")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .executes(ctx -> {
                            String regionName = StringArgumentType.getString(ctx, "region");
                            Region region = getRegion(regionName);
                            if (region == null) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                return 0;
                            }
                            if (region.teamId == null) {
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' has no team linked."), false);
                            } else {
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' is linked to team '" + region.teamId + "'."), false);
                            }
                            return 1;
                        }));
        teamRoot = teamRoot.then(teamShow);

        regionRoot = regionRoot.then(teamRoot);

        LiteralArgumentBuilder<CommandSourceStack> chunkRoot = Commands.m_82127_("chunk");

        // x and z are read as words rather than integers so that "~" and "~N" can be typed;
        // parseBlockCoordsFromArgs turns them into block coordinates.
        LiteralArgumentBuilder<CommandSourceStack> chunkAdd = Commands.m_82127_("add")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .then(Commands.m_82129_("x", StringArgumentType.word())
                                .suggests((ctx, sb) -> suggestCoordinate(ctx.getSource(), sb, true))
                                .then(Commands.m_82129_("z", StringArgumentType.word())
                                        .suggests((ctx, sb) -> suggestCoordinate(ctx.getSource(), sb, false))
                        .executes(ctx -> {
                            String regionName = StringArgumentType.getString(ctx, "region");
                            String xArg = StringArgumentType.getString(ctx, "x");
                            String zArg = StringArgumentType.getString(ctx, "z");
                            Region region = getRegion(regionName);
                            if (region == null) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                return 0;
                            }
                            int x, z;
                            try {
                                int[] coords = parseBlockCoordsFromArgs(ctx.getSource(), xArg, zArg);
                                x = coords[0];
                                z = coords[1];
                            } catch (IllegalArgumentException ex) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_(ex.getMessage()));
                                return 0;
                            }
                            // The arithmetic shift rounds toward negative infinity: block 100
                            // gives chunk 6 and block -1 gives chunk -1, matching the 16-block
                            // chunk grid.
                            int cx = x >> 4;
                            int cz = z >> 4;
                            // The dimension is taken as a string from the command source's level,
                            // and the chunk is recorded and claimed in that dimension.
                            String dimension = ctx.getSource().m_81372_().m_46472_().m_135782_().toString();
                            synchronized (Test.class) {
                                ChunkCoord coord = new ChunkCoord(cx, cz, dimension);
                                // contains relies on ChunkCoord.equals, so the same x and z in
                                // another dimension count as a different chunk.
                                if (region.chunks.contains(coord)) {
                                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Chunk containing block (" + x + ", " + z + ") in " + dimension + " is already in region '" + regionName + "'."));
                                    return 0;
                                }
                                region.chunks.add(coord);
                                // The record is saved before any claim command runs, so a failed
                                // claim command leaves the chunk recorded but not claimed
                                // in-world.
                                saveRegions();
                            }

                            String target = claimTarget(region);
                            if (target != null) {
                                // The allowance is raised by one before claim_as, matching the
                                // per-chunk decrease made when a chunk is removed. The claim uses
                                // the typed block coordinates, which lie in the same chunk as the
                                // recorded one.
                                runServerCommand(ctx.getSource(), "/ftbchunks admin extra_claim_chunks " + target + " add 1");
                                runServerCommand(ctx.getSource(), "/ftbchunks admin claim_as " + target + " 1 " + x + " " + z + " " + dimension);
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Added block (" + x + ", " + z + ") [Chunk " + cx + ", " + cz + "] in " + dimension + " to region '" + regionName + "' and claimed as '" + target + "'."), false);
                            } else {
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Added block (" + x + ", " + z + ") [Chunk " + cx + ", " + cz + "] in " + dimension + " to region '" + regionName + "'. §eNote: no team linked (use /region team set), so it was not claimed in-world."), false);
                            }
                            return 1;
                        }))));
        chunkRoot = chunkRoot.then(chunkAdd);

        LiteralArgumentBuilder<CommandSourceStack> chunkRemove = Commands.m_82127_("remove")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .then(Commands.m_82129_("x", StringArgumentType.word())
                                .suggests((ctx, sb) -> suggestCoordinate(ctx.getSource(), sb, true))
                                .then(Commands.m_82129_("z", StringArgumentType.word())
                                        .suggests((ctx, sb) -> suggestCoordinate(ctx.getSource(), sb, false))
                                        .executes(ctx -> {
                                            String regionName = StringArgumentType.getString(ctx, "region");
                                            String xArg = StringArgumentType.getString(ctx, "x");
                                            String zArg = StringArgumentType.getString(ctx, "z");
                                            Region region = getRegion(regionName);
                                            if (region == null) {
                                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                                return 0;
                                            }
                                            int x, z;
                                            try {
                                                int[] coords = parseBlockCoordsFromArgs(ctx.getSource(), xArg, zArg);
                                                x = coords[0];
                                                z = coords[1];
                                            } catch (IllegalArgumentException ex) {
                                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_(ex.getMessage()));
                                                return 0;
                                            }
                                            // Uses the same block-to-chunk shift as chunk add, so
                                            // naming any block inside the chunk removes it.
                                            int cx = x >> 4;
                                            int cz = z >> 4;
                                            String dimension = ctx.getSource().m_81372_().m_46472_().m_135782_().toString();
                                            synchronized (Test.class) {
                                                ChunkCoord coord = new ChunkCoord(cx, cz, dimension);
                                                // remove returns false when no equal ChunkCoord is
                                                // in the list, which covers both a chunk that was
                                                // never added and the same chunk in another
                                                // dimension.
                                                if (!region.chunks.remove(coord)) {
                                                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Chunk containing block (" + x + ", " + z + ") in " + dimension + " is not in region '" + regionName + "'."));
                                                    return 0;
                                                }
                                                saveRegions();
                                            }

                                            String target = claimTarget(region);
                                            if (target != null) {
                                                // The chunk is unclaimed before the allowance drops
                                                // by one, the reverse of the order used when adding.
                                                runServerCommand(ctx.getSource(), "/ftbchunks admin unclaim_as " + target + " 1 " + x + " " + z + " " + dimension);
                                                runServerCommand(ctx.getSource(), "/ftbchunks admin extra_claim_chunks " + target + " add -1");
                                            }
                                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Removed block (" + x + ", " + z + ") [Chunk " + cx + ", " + cz + "] in " + dimension + " from region '" + regionName + "'."), false);
                                            return 1;
                                        }))));
        chunkRoot = chunkRoot.then(chunkRemove);

        LiteralArgumentBuilder<CommandSourceStack> chunkList = Commands.m_82127_("list")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .executes(ctx -> {
                            String regionName = StringArgumentType.getString(ctx, "region");
                            Region region = getRegion(regionName);
                            if (region == null) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                return 0;
                            }
                            if (region.chunks.isEmpty()) {
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' has no chunks."), false);
                                return 1;
                            }
                            StringJoiner sj = new StringJoiner(", ");
                            for (ChunkCoord c : region.chunks) {
                                // The bracketed block is the chunk's lowest-coordinate corner
                                // (x<<4, z<<4), not the centre used in claim commands; chunk -2
                                // shows block -32.
                                sj.add("(" + c.x + ", " + c.z + " [Block " + (c.x << 4) + ", " + (c.z << 4) + "] in " + c.dimension + ")");
                            }
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Chunks in '" + regionName + "' (" + region.chunks.size() + "): " + sj.toString()), false);
                            return 1;
                        }));
        chunkRoot = chunkRoot.then(chunkList);

        regionRoot = regionRoot.then(chunkRoot);

        LiteralArgumentBuilder<CommandSourceStack> playerRoot = Commands.m_82127_("player");

        // Sets an owner by name without checking that such a player exists. A player may own at
        // most one region: owning a different region is refused, while re-adding the current owner
        // passes both checks.
        LiteralArgumentBuilder<CommandSourceStack> playerAdd = Commands.m_82127_("add")
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(ctx.getSource(), sb))
                        .then(Commands.m_82129_("region", StringArgumentType.word())
                                .suggests((ctx, sb) -> suggestRegions(sb))
                                .executes(ctx -> {
                                    String playerName = StringArgumentType.getString(ctx, "player");
                                    String regionName = StringArgumentType.getString(ctx, "region");
                                    Region region = getRegion(regionName);
                                    if (region == null) {
                                        ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                        return 0;
                                    }
                                    synchronized (Test.class) {
                                        // The entry's key is compared with key(regionName), so a
                                        // player who already owns this same region is not refused.
                                        Map.Entry<String, Region> existing = findRegionByOwner(playerName);
                                        if (existing != null && !existing.getKey().equals(key(regionName))) {
                                            ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Player '" + playerName + "' already owns another region."));
                                            return 0;
                                        }
                                        if (region.owner != null && !region.owner.equalsIgnoreCase(playerName)) {
                                            ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' is already owned by '" + region.owner + "'."));
                                            return 0;
                                        }
                                        // A new owner takes the chunks from the linked team, as
                                        // /country claim does.
                                        String team = linkedTeam(region);
                                        // Chunks move from team to player only when the region had
                                        // no owner and a team is linked. Re-adding the current
                                        // owner skips the transfer and only rewrites owner in the
                                        // new casing. With no team, the owner is set and no claims
                                        // change.
                                        if (region.owner == null && team != null) transferChunksToPlayer(ctx.getSource(), region, team, playerName);
                                        region.owner = playerName;
                                        saveRegions();
                                    }
                                    ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Player '" + playerName + "' is now owner of region '" + regionName + "'."), false);
                                    return 1;
                                })));
        playerRoot = playerRoot.then(playerAdd);

        LiteralArgumentBuilder<CommandSourceStack> playerRemove = Commands.m_82127_("remove")
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(ctx.getSource(), sb))
                        .then(Commands.m_82129_("region", StringArgumentType.word())
                                .suggests((ctx, sb) -> suggestRegions(sb))
                                .executes(ctx -> {
                                    String playerName = StringArgumentType.getString(ctx, "player");
                                    String regionName = StringArgumentType.getString(ctx, "region");
                                    Region region = getRegion(regionName);
                                    if (region == null) {
                                        ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                        return 0;
                                    }
                                    synchronized (Test.class) {
                                        if (region.owner == null || !region.owner.equalsIgnoreCase(playerName)) {
                                            ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Player '" + playerName + "' is not the owner of region '" + regionName + "'."));
                                            return 0;
                                        }

                                        // With a linked team the chunks go back to it; with none,
                                        // no commands run and only the owner field is cleared.
                                        String team = linkedTeam(region);
                                        if (team != null) {
                                            int count = transferChunksToTeam(ctx.getSource(), region, playerName, team);
                                            // The count goes only to the server log; the chat
                                            // reply below does not include it.
                                            System.out.println("[ClaimSystem] Transferred " + count + " chunk(s) back to team for region '" + regionName + "'.");
                                        }

                                        region.owner = null;
                                        saveRegions();
                                    }
                                    ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Player '" + playerName + "' removed as owner of region '" + regionName + "' and chunks unclaimed."), false);
                                    return 1;
                                })));
        playerRoot = playerRoot.then(playerRemove);

        // Gives the same output as /country owner, but under the /region root and its requirement.
        LiteralArgumentBuilder<CommandSourceStack> playerList = Commands.m_82127_("list")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .executes(ctx -> {
                            String regionName = StringArgumentType.getString(ctx, "region");
                            Region region = getRegion(regionName);
                            if (region == null) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                return 0;
                            }
                            if (region.owner == null) {
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' has no owner."), false);
                            } else {
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' owner: " + region.owner), false);
                            }
                            return 1;
                        }));
        playerRoot = playerRoot.then(playerList);

        regionRoot = regionRoot.then(playerRoot);

        LiteralArgumentBuilder<CommandSourceStack> stickRoot = Commands.m_82127_("stick");

        // Turns on stick claiming for the sender. The region name is stored as typed and looked up
        // again through getRegion at each click, so casing does not matter, and a region removed
        // later is detected at click time.
        LiteralArgumentBuilder<CommandSourceStack> stickSet = Commands.m_82127_("set")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .executes(ctx -> {
                            ServerPlayer player;
                            try {
                                player = ctx.getSource().m_81375_();
                            } catch (Exception e) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("This command can only be used by a player."));
                                return 0;
                            }
                            String regionName = StringArgumentType.getString(ctx, "region");
                            Region region = getRegion(regionName);
                            if (region == null) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                return 0;
                            }
                            // Keyed by the player's UUID from m_20148_(). The map lives only in
                            // memory and is not part of the saved file, so the setting is lost on
                            // restart.
                            playerStickRegions.put(player.m_20148_(), regionName);
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Stick claiming enabled for region '" + regionName + "'. Right-click with a stick to claim."), false);
                            return 1;
                        }));
        stickRoot = stickRoot.then(stickSet);

        // The argument type limits the radius to 0..100. A radius r covers a (2r+1) by (2r+1)
        // square of chunks: 0 is only the clicked chunk, 2 gives 25 chunks, and 100 gives 40401.
        LiteralArgumentBuilder<CommandSourceStack> stickSize = Commands.m_82127_("size")
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 100))
                        .executes(ctx -> {
                            ServerPlayer player;
                            try {
                                player = ctx.getSource().m_81375_();
                            } catch (Exception e) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("This command can only be used by a player."));
                                return 0;
                            }
                            int radius = IntegerArgumentType.getInteger(ctx, "radius");
                            playerStickSizes.put(player.m_20148_(), radius);
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Stick claiming radius set to " + radius + " chunk(s)."), false);
                            return 1;
                        }));
        stickRoot = stickRoot.then(stickSize);

        // Removes only the region mapping; the stored radius stays and applies the next time stick
        // claiming is turned on.
        LiteralArgumentBuilder<CommandSourceStack> stickOff = Commands.m_82127_("off").executes(ctx -> {
            ServerPlayer player;
            try {
                player = ctx.getSource().m_81375_();
            } catch (Exception e) {
                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("This command can only be used by a player."));
                return 0;
            }
            playerStickRegions.remove(player.m_20148_());
            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Stick claiming disabled."), false);
            return 1;
        });
        stickRoot = stickRoot.then(stickOff);

        regionRoot = regionRoot.then(stickRoot);

        d.register(regionRoot);
    }

    /**
     * Builds /country, whose root has no requirement, so any command source reaches these
     * subcommands; claim and unclaim then refuse senders that are not players.
     */
    private static void registerCountryCommands(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> countryRoot = Commands.m_82127_("country");

        LiteralArgumentBuilder<CommandSourceStack> claimNode = Commands.m_82127_("claim")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            String regionName = StringArgumentType.getString(ctx, "region");
                            ServerPlayer player;
                            try {
                                player = src.m_81375_();
                            } catch (Exception e) {
                                src.m_81352_(net.minecraft.network.chat.Component.m_237113_("This command can only be used by a player."));
                                return 0;
                            }
                            // The owner name comes from m_36316_().getName() and is compared with
                            // stored owners without regard to case.
                            String playerName = player.m_36316_().getName();
                            Region region = getRegion(regionName);
                            if (region == null) {
                                src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                return 0;
                            }

                            // All checks and the owner assignment happen inside one lock, so two
                            // players claiming the same free region cannot both pass; the first
                            // sets owner and the second finds it set. The checks run in a fixed
                            // order: another region owned, owned by someone else, no chunks, no
                            // team, already owned by the sender.
                            synchronized (Test.class) {
                                Map.Entry<String, Region> existing = findRegionByOwner(playerName);
                                if (existing != null && !existing.getKey().equals(key(regionName))) {
                                    src.m_81352_(net.minecraft.network.chat.Component.m_237113_("You already own region '" + regions.get(existing.getKey()).displayName + "'. You cannot claim another region."));
                                    return 0;
                                }
                                if (region.owner != null && !region.owner.equalsIgnoreCase(playerName)) {
                                    src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' is already owned by '" + region.owner + "'."));
                                    return 0;
                                }
                                if (region.chunks.isEmpty()) {
                                    src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' has no chunks defined."));
                                    return 0;
                                }
                                if (region.teamId == null) {
                                    src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' has no team linked. Use /region team set " + regionName + " <teamId> first."));
                                    return 0;
                                }
                                // Here owner is either null or the sender, because any other owner
                                // was refused above; a non-null owner therefore means the sender
                                // already holds the region.
                                if (region.owner == null) {
                                    region.owner = playerName;
                                } else {
                                    src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' is already claimed by you. Use /region chunk add/remove to change its chunks."));
                                    return 0;
                                }
                            }

                            // The transfer runs after the lock is released. The owner is already
                            // set in memory, but the file is written only after every transfer
                            // command has been dispatched.
                            String team = linkedTeam(region);
                            int count = transferChunksToPlayer(src, region, team, playerName);
                            saveRegions();
                            src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Claimed " + count + " chunk(s) for region '" + regionName + "' and transferred them to " + playerName + "."), false);
                            return 1;
                        }));
        countryRoot = countryRoot.then(claimNode);

        LiteralArgumentBuilder<CommandSourceStack> unclaimNode = Commands.m_82127_("unclaim")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            String regionName = StringArgumentType.getString(ctx, "region");
                            ServerPlayer player;
                            try {
                                player = src.m_81375_();
                            } catch (Exception e) {
                                src.m_81352_(net.minecraft.network.chat.Component.m_237113_("This command can only be used by a player."));
                                return 0;
                            }
                            String playerName = player.m_36316_().getName();
                            Region region = getRegion(regionName);
                            if (region == null) {
                                src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                return 0;
                            }

                            // Unlike claim, these checks run without the lock; the owner must
                            // match the sender ignoring case.
                            if (region.owner == null || !region.owner.equalsIgnoreCase(playerName)) {
                                src.m_81352_(net.minecraft.network.chat.Component.m_237113_("You are not the owner of region '" + regionName + "'."));
                                return 0;
                            }

                            if (region.chunks.isEmpty()) {
                                src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' has no chunks defined."));
                                return 0;
                            }

                            String team = linkedTeam(region);
                            if (team == null) {
                                src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' has no team linked. Use /region team set " + regionName + " <teamId> first."));
                                return 0;
                            }

                            // Chunks go back to the team before the owner is cleared and saved.
                            // Command results are ignored, so the owner is cleared even when
                            // transfer commands fail.
                            int count = transferChunksToTeam(src, region, playerName, team);
                            synchronized (Test.class) {
                                region.owner = null;
                                saveRegions();
                            }
                            src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Unclaimed " + count + " chunk(s), returned them to the team, and cleared owner for region '" + regionName + "'."), false);
                            return 1;
                        }));
        countryRoot = countryRoot.then(unclaimNode);

        // Reports the owner; any source can run it because /country has no requirement.
        LiteralArgumentBuilder<CommandSourceStack> ownerNode = Commands.m_82127_("owner")
                .then(Commands.m_82129_("region", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestRegions(sb))
                        .executes(ctx -> {
                            String regionName = StringArgumentType.getString(ctx, "region");
                            Region region = getRegion(regionName);
                            if (region == null) {
                                ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' does not exist."));
                                return 0;
                            }
                            if (region.owner == null) {
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' has no owner."), false);
                            } else {
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Region '" + regionName + "' owner: " + region.owner), false);
                            }
                            return 1;
                        }));
        countryRoot = countryRoot.then(ownerNode);

        d.register(countryRoot);
    }

    /**
     * Parse x/z from a RequiredArgumentBuilder string, supporting:
     *   - plain integers:  "512"
     *   - world-relative:  "~" (player's current coord) or "~N" (player coord + N blocks)
     */
    private static int[] parseBlockCoordsFromArgs(CommandSourceStack source, String xArg, String zArg) {
        // Only a leading "~" marks a coordinate as relative; anything else must parse as a whole
        // integer.
        boolean xRel = xArg.startsWith("~");
        boolean zRel = zArg.startsWith("~");

        // A player is looked up only when at least one argument is relative, so plain numbers work
        // from any source. A failed lookup becomes an IllegalArgumentException, which the chunk
        // commands catch and show as an error.
        ServerPlayer player = null;
        if (xRel || zRel) {
            try {
                player = source.m_81375_();
            } catch (Exception e) {
                throw new IllegalArgumentException("Relative coordinates require a player to resolve '~'.");
            }
        }

        int resolvedX;
        if (xRel) {
            int playerBlockX = player.m_20183_().m_123341_();
            if (xArg.equals("~")) {
                resolvedX = playerBlockX;
            } else {
                String rest = xArg.substring(1);
                if (rest.isEmpty()) {
                    resolvedX = playerBlockX;
                } else {
                    try {
                        // The offset is added to the player's block X: standing at x=100, "~16"
                        // gives 116 and "~-5" gives 95. A number outside the int range fails to
                        // parse and produces the same error message.
                        resolvedX = playerBlockX + Integer.parseInt(rest);
                    } catch (NumberFormatException nfe) {
                        throw new IllegalArgumentException("Invalid X coordinate: '" + xArg + "'. Use a number, '~', or '~N'.");
                    }
                }
            }
        } else {
            try {
                resolvedX = Integer.parseInt(xArg);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Invalid X coordinate: '" + xArg + "'. Use a number, '~', or '~N'.");
            }
        }

        int resolvedZ;
        if (zRel) {
            // Follows the same rules as X, using the player's block Z.
            int playerBlockZ = player.m_20183_().m_123343_();
            if (zArg.equals("~")) {
                resolvedZ = playerBlockZ;
            } else {
                String rest = zArg.substring(1);
                if (rest.isEmpty()) {
                    resolvedZ = playerBlockZ;
                } else {
                    try {
                        resolvedZ = playerBlockZ + Integer.parseInt(rest);
                    } catch (NumberFormatException nfe) {
                        throw new IllegalArgumentException("Invalid Z coordinate: '" + zArg + "'. Use a number, '~', or '~N'.");
                    }
                }
            }
        } else {
            try {
                resolvedZ = Integer.parseInt(zArg);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Invalid Z coordinate: '" + zArg + "'. Use a number, '~', or '~N'.");
            }
        }

        // Index 0 holds X and index 1 holds Z, the order in which the callers read them.
        return new int[]{resolvedX, resolvedZ};
    }

    /**
     * The region name each player's stick claims into, keyed by UUID; with no entry, stick
     * claiming is off for that player. This map and the one below live only in memory.
     */
    public static final Map<UUID, String> playerStickRegions = new HashMap<>();
    /**
     * Stick radius in chunks for each player; a player with no entry gets 0 through getOrDefault
     * in processStickClaim.
     */
    public static final Map<UUID, Integer> playerStickSizes = new HashMap<>();

    /**
     * Sets the storage path, then loads; the path has to be set first because loadRegions returns
     * at once while it is null. The path is claimsystem/regions.json inside the config directory,
     * or regions.json directly in it when the folder cannot be created.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get();
            Path modConfigDir = configDir.resolve(MODID);
            Files.createDirectories(modConfigDir);
            storageFile = modConfigDir.resolve("regions.json");
        } catch (Exception e) {
            storageFile = FMLPaths.CONFIGDIR.get().resolve("regions.json");
        }
        loadRegions();
    }

    /**
     * Saves one last time on shutdown; this does nothing when storageFile is null, for example
     * after a failed load.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        saveRegions();
    }

    /**
     * Replaces the map's contents with what the file holds. A missing file leaves the map empty,
     * and so does an empty file, for which Gson returns null. Keys are used exactly as they appear
     * in the file.
     */
    public static synchronized void loadRegions() {
        if (storageFile == null) return;
        try {
            if (Files.exists(storageFile)) {
                try (Reader r = Files.newBufferedReader(storageFile)) {
                    Map<String, Region> loaded = GSON.fromJson(r, REGIONS_TYPE);
                    // The map is cleared only after parsing has returned, so after a successful
                    // load only the file's regions remain.
                    regions.clear();
                    if (loaded != null) regions.putAll(loaded);
                }
            } else {
                regions.clear();
            }
            System.out.println("[ClaimSystem] Loaded " + regions.size() + " region(s).");
        } catch (Exception e) {
            System.err.println("[ClaimSystem] Failed to load regions, saving is off until the next start: " + e);
            // After a failed load the map is empty, and saving stays off until the next start, so
            // the unreadable file is not overwritten.
            regions.clear();
            storageFile = null;
        }
    }

    /**
     * Writes the whole map over the file on every call, so each change costs one full rewrite. A
     * failure is only logged and the in-memory map is kept, so the next successful save writes
     * those changes as well.
     */
    public static synchronized void saveRegions() {
        if (storageFile == null) return;
        try (Writer w = Files.newBufferedWriter(storageFile)) {
            GSON.toJson(regions, REGIONS_TYPE, w);
        } catch (Exception e) {
            System.err.println("[ClaimSystem] Failed to save regions: " + e);
        }
    }

    /**
     * Acts on right-clicks on a block only in the main hand, only with the item checked below, and
     * only for players who turned on stick claiming. The event is then cancelled, and the clicked
     * block's chunk becomes the centre of the claim square.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        ItemStack stack = player.m_21120_(event.getHand());
        // Any other held item returns before the event is cancelled, so normal handling goes on.
        if (!stack.m_150930_(Items.f_42398_)) return;
        String regionName = playerStickRegions.get(player.m_20148_());
        if (regionName == null) return;

        event.setCanceled(true);

        BlockPos pos = event.getPos();
        processStickClaim(player, regionName, pos);
    }

    /**
     * Acts on right-clicks with the item held: it casts its own ray from the player's eyes 128
     * blocks along the look direction, so the claim can centre on a block far beyond normal reach.
     * This handler does not cancel the event.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        ItemStack stack = player.m_21120_(event.getHand());
        if (!stack.m_150930_(Items.f_42398_)) return;
        String regionName = playerStickRegions.get(player.m_20148_());
        if (regionName == null) return;

        Vec3 eyePosition = player.m_20299_(1.0F);
        Vec3 lookVector = player.m_20252_(1.0F);
        double reachDistance = 128.0;
        // The end point is the eye position plus the look vector scaled by 128, giving the far end
        // of the ray.
        Vec3 endPosition = eyePosition.m_82549_(lookVector.m_82490_(reachDistance));

        // Fluid.NONE makes the ray pass through fluids, and OUTLINE makes it stop at block
        // outlines.
        net.minecraft.world.level.ClipContext context = new net.minecraft.world.level.ClipContext(
                eyePosition,
                endPosition,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                player
        );

        net.minecraft.world.phys.BlockHitResult hitResult = player.m_9236_().m_45547_(context);

        // Any result other than MISS counts as a hit and the claim centres on the hit block; a
        // miss sends the player a message and claims nothing.
        if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
            BlockPos pos = hitResult.m_82425_();
            processStickClaim(player, regionName, pos);
        } else {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("§cNo block in sight within 128 blocks."));
        }
    }

    /**
     * Adds the (2r+1) squared chunks around pos to the region, skips those already recorded, saves
     * once, then claims only the new chunks in-world. For r=1 and a click in chunk (5, -3), it
     * checks x 4..6 and z -4..-2; if 2 of those 9 are already recorded, 7 are added, the allowance
     * rises by 7, and 7 claim_as commands run.
     */
    private static void processStickClaim(ServerPlayer player, String regionName, BlockPos pos) {
        Region region = getRegion(regionName);
        // If the region has been removed since stick claiming was turned on, stick claiming is
        // turned off for this player, so later clicks return early in both handlers.
        if (region == null) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("§cRegion '" + regionName + "' no longer exists."));
            playerStickRegions.remove(player.m_20148_());
            return;
        }

        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        // The dimension comes from the player's current level, so the stick records chunks in the
        // dimension the player is in.
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        int r = playerStickSizes.getOrDefault(player.m_20148_(), 0);

        List<ChunkCoord> added = new ArrayList<>();
        // The whole square is checked and added under one lock, and the file is written only when
        // at least one chunk was added.
        synchronized (Test.class) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    ChunkCoord coord = new ChunkCoord(cx + dx, cz + dz, dimension);
                    if (!region.chunks.contains(coord)) {
                        region.chunks.add(coord);
                        added.add(coord);
                    }
                }
            }
            if (!added.isEmpty()) {
                saveRegions();
            }
        }

        if (!added.isEmpty()) {
            String target = claimTarget(region);
            if (target != null) {
                // The commands start from the player's own source; runServerCommand derives the
                // source they actually run with, and any failure message goes to this player.
                CommandSourceStack source = player.m_20203_();
                // One allowance increase covers the whole batch, sized to the chunks actually
                // added, and comes before the per-chunk claims.
                runServerCommand(source, "/ftbchunks admin extra_claim_chunks " + target + " add " + added.size());

                for (ChunkCoord c : added) {
                    int blockX = (c.x << 4) + 8;
                    int blockZ = (c.z << 4) + 8;
                    runServerCommand(source, "/ftbchunks admin claim_as " + target + " 1 " + blockX + " " + blockZ + " " + c.dimension);
                }
            } else {
                player.m_213846_(net.minecraft.network.chat.Component.m_237113_("§eNote: region '" + regionName + "' has no team linked (use /region team set), so these chunks were recorded but not claimed in-world."));
            }
        }

        // The outcome is reported whether or not claim commands ran; added counts chunks recorded,
        // not chunks claimed in-world.
        if (added.isEmpty()) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("§cAll chunks in that area (radius " + r + ") are already in region '" + regionName + "'."));
        } else {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("§aAdded " + added.size() + " chunk(s) (radius " + r + ") to region '" + regionName + "'."));
        }
    }
}
