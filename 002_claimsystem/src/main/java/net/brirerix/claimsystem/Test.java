/*
 * Keeps named claim regions, each holding a list of chunk coordinates and at most one owner name,
 * in an in-memory map. The map is read from a JSON file in the config folder when the server
 * starts, and written back after each change and again when the server stops. Admin commands under
 * /region create and delete regions, edit their chunk lists and set or clear the owner. Under
 * /country, a player can claim or unclaim a region for themselves, and any source can look up a
 * region's owner. Claiming and unclaiming turn each stored chunk into the block at its centre and
 * send one claim_as or unclaim_as admin command per chunk through runServerCommand. Most reads and
 * writes of the map hold the instance monitor, so handlers and load/save do not interleave.
 */
package net.brirerix.claimsystem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.RootCommandNode;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod("claimsystem")
public class Test {

    private static final String MODID = "claimsystem";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Gson needs the full generic type to rebuild Region values. A plain Map.class would yield
     * untyped maps instead of Region objects.
     */
    private static final Type REGIONS_TYPE = new TypeToken<Map<String, Region>>(){}.getType();

    /**
     * Keyed by the lower-cased region name from key(), while each Region keeps the spelling it was
     * created with. Guarded by this object's monitor.
     */
    private final Map<String, Region> regions = new HashMap<>();
    /**
     * Stays null until the server starts, and is reset to null after a failed load. Both
     * loadRegions and saveRegions check it.
     */
    private Path storageFile;

    public Test() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    // Load regions when server starts
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        try {
            // Prefers a per-mod subfolder of the config directory. If creating that folder throws,
            // the file goes directly in the config directory instead.
            Path configDir = FMLPaths.CONFIGDIR.get();
            Path modConfigDir = configDir.resolve(MODID);
            Files.createDirectories(modConfigDir);
            storageFile = modConfigDir.resolve("regions.json");
        } catch (Exception e) {
            // fallback to config dir file
            storageFile = FMLPaths.CONFIGDIR.get().resolve("regions.json");
        }
        // Must come after storageFile is set, or loadRegions would return without reading
        // anything.
        loadRegions();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Writes the final state on shutdown. Individual changes have already been saved as they
        // happened.
        saveRegions();
    }

    private synchronized void loadRegions() {
        // storageFile is null until the server starts, and after a failed load, so loading and
        // saving do nothing then.
        if (storageFile == null) return;
        try {
            // A missing file is not an error. It just means starting with no regions.
            if (Files.exists(storageFile)) {
                try (Reader r = Files.newBufferedReader(storageFile)) {
                    Map<String, Region> loaded = GSON.fromJson(r, REGIONS_TYPE);
                    regions.clear();
                    // Gson returns null for an empty file, which is treated the same as an empty
                    // map.
                    if (loaded != null) regions.putAll(loaded);
                }
            } else {
                regions.clear();
            }
            System.out.println("[ClaimSystem] Loaded " + regions.size() + " region(s).");
        } catch (Exception e) {
            System.err.println("[ClaimSystem] Failed to load regions, saving is off until the next start: " + e);
            // Any read or parse failure leaves the map empty, never partly filled, and turns saving
            // off until the next start, so the unreadable file is not overwritten.
            regions.clear();
            storageFile = null;
        }
    }

    private synchronized void saveRegions() {
        if (storageFile == null) return;
        // Files.newBufferedWriter truncates an existing file by default, so each save replaces the
        // whole file with the full current map.
        try (Writer w = Files.newBufferedWriter(storageFile)) {
            GSON.toJson(regions, REGIONS_TYPE, w);
        } catch (Exception e) {
            // The in-memory map is left as it was, so the next change or shutdown tries the write
            // again.
            System.err.println("[ClaimSystem] Failed to save regions: " + e);
        }
    }

    // Serializable classes
    public static class Region {
        /**
         * Region and ChunkCoord have public fields and no-arg constructors so Gson can build and
         * fill them when reading the file.
         */
        public String displayName;
        /**
         * Chunk coordinates, not block coordinates. Callers multiply by 16 and add 8 to get a
         * block position.
         */
        public List<ChunkCoord> chunks = new ArrayList<>();
        public String owner; // store owner name (player name)
        public Region() {}
        public Region(String displayName) { this.displayName = displayName; }
    }

    public static class ChunkCoord {
        public int x;
        public int z;
        public ChunkCoord() {}
        public ChunkCoord(int x, int z) { this.x = x; this.z = z; }
    }

    private String key(String name) {
        // Gives case-insensitive lookup: "North" and "north" both map to "north". A null name
        // becomes the empty-string key.
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the existing region if the name is already used. Otherwise it creates one, stores it
     * and saves right away. The display name keeps the caller's casing.
     */
    private synchronized Region ensureRegion(String name) {
        String k = key(name);
        Region r = regions.get(k);
        if (r == null) {
            r = new Region(name);
            regions.put(k, r);
            saveRegions();
        }
        return r;
    }

    private synchronized Region getRegion(String name) {
        // Returns null both for a null name and for an unknown one, and every caller treats null
        // as "does not exist".
        if (name == null) return null;
        return regions.get(key(name));
    }

    private synchronized void deleteRegion(String name) {
        // Removing an absent key changes nothing, but the file is still rewritten.
        regions.remove(key(name));
        saveRegions();
    }

    // Find if player owns any region (case-insensitive). Returns Map entry or null.
    private synchronized Map.Entry<String, Region> findRegionByOwner(String playerName) {
        if (playerName == null) return null;
        String lower = playerName.toLowerCase(Locale.ROOT);
        // Compares owners case-insensitively and returns the first match in HashMap order. If
        // several regions share an owner, which one is returned is not fixed.
        for (var e : regions.entrySet()) {
            Region r = e.getValue();
            if (r.owner != null && r.owner.toLowerCase(Locale.ROOT).equals(lower)) {
                return e;
            }
        }
        return null;
    }

    // Run another server command (will use CommandSourceStack).
    // Returns dispatcher result int (or -1 on error/unknown).
    private int runServerCommand(MinecraftServer server, String command) {
        if (server == null || command == null) return -1;
        // The dispatcher parses command text without a leading slash. For example, "/ftbchunks
        // admin ..." becomes "ftbchunks admin ...".
        final String cmd = command.startsWith("/") ? command.substring(1) : command;
        System.out.println("[ClaimSystem] Running command: " + cmd);

        // schedule execution on server thread; final value holder to return result
        final int[] resultHolder = new int[] { -1 };
        try {
            // The command runs inside a task handed to the server's executor. The only value that
            // comes back out of the task is what it writes into resultHolder.
            server.execute(() -> {
                try {
                    CommandSourceStack source = server.m_129893_().m_81325_(4); // permission level 4
                    CommandDispatcher<CommandSourceStack> dispatcher = server.m_129892_().m_82094_();
                    // Parsing with the elevated source decides which command nodes are reachable
                    // for this command text.
                    ParseResults<CommandSourceStack> parse = dispatcher.parse(cmd, source);
                    if (parse.getReader() != null) {
                        System.out.println("[ClaimSystem] Parse reader cursor: " + parse.getReader().getCursor());
                    }

                    // try preferred method (ParseResults + cmd)
                    int res;
                    try {
                        // On success, the integer from this call is copied into the holder for the
                        // caller.
                        res = server.m_129892_().m_242674_(parse, cmd);
                        System.out.println("[ClaimSystem] performCommand(parse, cmd) returned: " + res);
                        resultHolder[0] = res;
                    } catch (Throwable t1) {
                        System.err.println("[ClaimSystem] performCommand(parse, cmd) threw: " + t1);
                        // fallback: inspect dispatcher root children
                        try {
                            // When running the command throws, the names of the root-level
                            // commands are printed to the log. Nothing else is done and the holder
                            // keeps -1.
                            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
                            System.out.println("[ClaimSystem] Dispatcher root children count: " + root.getChildren().size());
                            root.getChildren().forEach(node -> System.out.println("[ClaimSystem] Node: " + node.getName()));
                        } catch (Throwable t2) {
                            System.err.println("[ClaimSystem] Failed to inspect dispatcher root: " + t2);
                        }
                    }
                } catch (Throwable t) {
                    System.err.println("[ClaimSystem] Unexpected error while executing command: " + t);
                }
            });
        } catch (Throwable t) {
            System.err.println("[ClaimSystem] Failed to schedule command: " + cmd + " -> " + t);
            return -1;
        }

        // Returns whatever the holder contains when execute returns. It starts at -1, and only the
        // scheduled task changes it.
        return resultHolder[0];
    }

    // Suggest existing region names
    private CompletableFuture<Suggestions> suggestRegions(SuggestionsBuilder builder) {
        // The region names are gathered while holding the lock. The builder then completes without
        // the lock held.
        synchronized (this) {
            for (Region r : regions.values()) {
                if (r.displayName != null) builder.suggest(r.displayName);
            }
        }
        return builder.buildFuture();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        var d = event.getDispatcher();
        // Both command trees are built each time this event fires. Only /region has a permission
        // requirement on its root.
        registerRegionCommands(d);
        registerCountryCommands(d);
    }

    private void registerRegionCommands(CommandDispatcher<CommandSourceStack> d) {
        var regionRoot = Commands.m_82127_("region")
                .requires(src -> src.m_6761_(2)); // requires OP level 2

        // create
        var createNode = Commands.m_82127_("create");
        // word() takes one unquoted token, so region names cannot contain spaces.
        var createNameArg = Commands.m_82129_("name", StringArgumentType.word());
        createNode = createNode.then(createNameArg.executes(ctx -> {
            String n = StringArgumentType.getString(ctx, "name");
            synchronized (this) {
                // The existence check and ensureRegion share one synchronized block, so two
                // concurrent creates of the same name cannot both succeed. The monitor is
                // reentrant, so ensureRegion can lock again.
                if (regions.containsKey(key(n))) {
                    ctx.getSource().m_81352_(Component.m_237113_("Region '" + n + "' already exists."));
                    return 0;
                }
                ensureRegion(n);
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_("Region '" + n + "' created."), false);
            return 1;
        }));
        regionRoot = regionRoot.then(createNode);

        // remove
        var removeNode = Commands.m_82127_("remove");
        var removeNameArg = Commands.m_82129_("name", StringArgumentType.word());
        removeNode = removeNode.then(removeNameArg.executes(ctx -> {
            String n = StringArgumentType.getString(ctx, "name");
            synchronized (this) {
                // Unknown names fail here, with return 0, before deleteRegion would rewrite the
                // file.
                if (!regions.containsKey(key(n))) {
                    ctx.getSource().m_81352_(Component.m_237113_("Region '" + n + "' does not exist."));
                    return 0;
                }
                deleteRegion(n);
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_("Region '" + n + "' removed."), false);
            return 1;
        }));
        regionRoot = regionRoot.then(removeNode);

        // list
        var listNode = Commands.m_82127_("list")
                .executes(ctx -> {
                    synchronized (this) {
                        if (regions.isEmpty()) {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("No regions defined."), false);
                        } else {
                            StringJoiner sj = new StringJoiner(", ");
                            for (Region r : regions.values()) {
                                // Regions loaded without a display name are listed as "unnamed".
                                sj.add(r.displayName != null ? r.displayName : "unnamed");
                            }
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Regions (" + regions.size() + "): " + sj.toString()), false);
                        }
                    }
                    return 1;
                });
        regionRoot = regionRoot.then(listNode);

        // chunk subcommands
        var chunkRoot = Commands.m_82127_("chunk");

        // chunk add <x> <z> <region>
        var chunkAdd = Commands.m_82127_("add");
        // x and z are read as plain words, not numbers, so forms like "~" and "~-2" reach
        // parseChunkCoordsFromArgs, which turns them into chunk numbers.
        var chunkAddX = Commands.m_82129_("x", StringArgumentType.word());
        var chunkAddZ = Commands.m_82129_("z", StringArgumentType.word());
        var chunkAddRegion = Commands.m_82129_("region", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        chunkAdd = chunkAdd.then(chunkAddX.then(chunkAddZ.then(chunkAddRegion.executes(ctx -> {
            String xArg = StringArgumentType.getString(ctx, "x");
            String zArg = StringArgumentType.getString(ctx, "z");
            String regionName = StringArgumentType.getString(ctx, "region");
            // The region is checked before the coordinates, so an unknown region is reported even
            // if the coordinates are also bad.
            Region r = getRegion(regionName);
            if (r == null) {
                ctx.getSource().m_81352_(Component.m_237113_("Region '" + regionName + "' does not exist."));
                return 0;
            }
            int[] coords;
            try {
                coords = parseChunkCoordsFromArgs(ctx.getSource(), xArg, zArg);
            } catch (IllegalArgumentException ex) {
                ctx.getSource().m_81352_(Component.m_237113_(ex.getMessage()));
                return 0;
            }
            int x = coords[0], z = coords[1];
            synchronized (this) {
                boolean exists = false;
                // Only this region's list is searched, so the same chunk can still be added to
                // other regions.
                for (ChunkCoord c : r.chunks) if (c.x == x && c.z == z) { exists = true; break; }
                if (exists) {
                    ctx.getSource().m_81352_(Component.m_237113_("Chunk (" + x + ", " + z + ") is already in region '" + regionName + "'."));
                    return 0;
                }
                r.chunks.add(new ChunkCoord(x, z));
                // Saved inside the lock, right after the list changes, so the file reflects the
                // new chunk before the reply is sent.
                saveRegions();
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_("Added chunk (" + x + ", " + z + ") to region '" + regionName + "'."), false);
            return 1;
        }))));
        chunkRoot = chunkRoot.then(chunkAdd);

        // chunk remove <x> <z> <region>
        var chunkRemove = Commands.m_82127_("remove");
        var chunkRemoveX = Commands.m_82129_("x", StringArgumentType.word());
        var chunkRemoveZ = Commands.m_82129_("z", StringArgumentType.word());
        var chunkRemoveRegion = Commands.m_82129_("region", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        chunkRemove = chunkRemove.then(chunkRemoveX.then(chunkRemoveZ.then(chunkRemoveRegion.executes(ctx -> {
            String xArg = StringArgumentType.getString(ctx, "x");
            String zArg = StringArgumentType.getString(ctx, "z");
            String regionName = StringArgumentType.getString(ctx, "region");
            Region r = getRegion(regionName);
            if (r == null) {
                ctx.getSource().m_81352_(Component.m_237113_("Region '" + regionName + "' does not exist."));
                return 0;
            }
            int[] coords;
            try {
                coords = parseChunkCoordsFromArgs(ctx.getSource(), xArg, zArg);
            } catch (IllegalArgumentException ex) {
                ctx.getSource().m_81352_(Component.m_237113_(ex.getMessage()));
                return 0;
            }
            int x = coords[0], z = coords[1];
            synchronized (this) {
                int before = r.chunks.size();
                // removeIf drops every entry at those coordinates. Comparing the size before and
                // after tells whether anything matched.
                r.chunks.removeIf(c -> c.x == x && c.z == z);
                if (r.chunks.size() == before) {
                    ctx.getSource().m_81352_(Component.m_237113_("Chunk (" + x + ", " + z + ") is not in region '" + regionName + "'."));
                    return 0;
                }
                saveRegions();
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_("Removed chunk (" + x + ", " + z + ") from region '" + regionName + "'."), false);
            return 1;
        }))));
        chunkRoot = chunkRoot.then(chunkRemove);

        // chunk list <region>
        var chunkList = Commands.m_82127_("list");
        var chunkListRegion = Commands.m_82129_("region", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        chunkList = chunkList.then(chunkListRegion.executes(ctx -> {
            String regionName = StringArgumentType.getString(ctx, "region");
            Region r = getRegion(regionName);
            if (r == null) {
                ctx.getSource().m_81352_(Component.m_237113_("Region '" + regionName + "' does not exist."));
                return 0;
            }
            if (r.chunks.isEmpty()) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("Region '" + regionName + "' has no chunks."), false);
            } else {
                StringJoiner sj = new StringJoiner(", ");
                // Chunks are printed in stored order, as chunk coordinates like (3, -2), not block
                // coordinates.
                for (ChunkCoord c : r.chunks) sj.add("(" + c.x + ", " + c.z + ")");
                ctx.getSource().m_288197_(() -> Component.m_237113_("Chunks in '" + regionName + "' (" + r.chunks.size() + "): " + sj.toString()), false);
            }
            return 1;
        }));
        chunkRoot = chunkRoot.then(chunkList);

        regionRoot = regionRoot.then(chunkRoot);

        // player subcommands
        var playerRoot = Commands.m_82127_("player");

        // player add <player> <region>
        var playerAdd = Commands.m_82127_("add");
        var playerAddPlayerArg = Commands.m_82129_("player", StringArgumentType.word());
        var playerAddRegionArg = Commands.m_82129_("region", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        playerAdd = playerAdd.then(playerAddPlayerArg.then(playerAddRegionArg.executes(ctx -> {
            String playerName = StringArgumentType.getString(ctx, "player");
            String regionName = StringArgumentType.getString(ctx, "region");
            Region r = getRegion(regionName);
            if (r == null) {
                ctx.getSource().m_81352_(Component.m_237113_("Region '" + regionName + "' does not exist."));
                return 0;
            }
            synchronized (this) {
                // if player already owns another region, deny
                var existing = findRegionByOwner(playerName);
                // Keys are compared, not owners. Adding a player who already owns this same region
                // passes this check and simply saves again.
                if (existing != null && !existing.getKey().equals(key(regionName))) {
                    ctx.getSource().m_81352_(Component.m_237113_("Player '" + playerName + "' already owns another region."));
                    return 0;
                }
                // countries of multiple players not allowed -> require owner slot free
                if (r.owner != null && !r.owner.equalsIgnoreCase(playerName)) {
                    ctx.getSource().m_81352_(Component.m_237113_("Region '" + regionName + "' is already owned by '" + r.owner + "'."));
                    return 0;
                }
                // The owner is stored with the spelling given in the command. Later comparisons
                // ignore case.
                r.owner = playerName;
                saveRegions();
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_("Player '" + playerName + "' is now owner of region '" + regionName + "'."), false);
            return 1;
        })));
        playerRoot = playerRoot.then(playerAdd);

        // player remove <player> <region> -> will unclaim all chunks via ftbchunks admin commands and clear owner
        var playerRemove = Commands.m_82127_("remove");
        var playerRemovePlayerArg = Commands.m_82129_("player", StringArgumentType.word());
        var playerRemoveRegionArg = Commands.m_82129_("region", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        playerRemove = playerRemove.then(playerRemovePlayerArg.then(playerRemoveRegionArg.executes(ctx -> {
            String playerName = StringArgumentType.getString(ctx, "player");
            String regionName = StringArgumentType.getString(ctx, "region");
            Region r = getRegion(regionName);
            if (r == null) {
                ctx.getSource().m_81352_(Component.m_237113_("Region '" + regionName + "' does not exist."));
                return 0;
            }
            synchronized (this) {
                // The player named must match the current owner, ignoring case. A region with no
                // owner refuses every name.
                if (r.owner == null || !r.owner.equalsIgnoreCase(playerName)) {
                    ctx.getSource().m_81352_(Component.m_237113_("Player '" + playerName + "' is not the owner of region '" + regionName + "'."));
                    return 0;
                }

                // perform unclaims for chunks using ftbchunks admin unclaim_as
                MinecraftServer server = ctx.getSource().m_81377_();
                // If there is no server, no unclaim commands are sent. The owner is still cleared
                // below.
                if (server != null) {
                    int count = 0;
                    for (ChunkCoord c : r.chunks) {
                        // anchor: block x z at the chunk centre, then the dimension
                        String dimName = ctx.getSource().m_81372_().m_46472_().m_135782_().toString();
                        String anchor = ((c.x << 4) + 8) + " " + ((c.z << 4) + 8) + " " + dimName;
                        // Worked example: player name P and chunk (3, -2) give "/ftbchunks admin
                        // unclaim_as P 1 56 -24 <dimName>". There is one command per chunk.
                        String cmd = "/ftbchunks admin unclaim_as " + playerName + " 1 " + anchor;
                        // The result is not checked. The count and the reply report commands sent,
                        // not chunks actually unclaimed.
                        runServerCommand(server, cmd);
                        count++;
                    }
                    System.out.println("[ClaimSystem] Unclaimed " + count + " chunk(s) for region '" + regionName + "' as part of player removal.");
                }

                // Ownership is cleared after the unclaim commands have been handed to the server,
                // while the same lock is held.
                r.owner = null;
                saveRegions();
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_("Player '" + playerName + "' removed as owner of region '" + regionName + "' and chunks unclaimed."), false);
            return 1;
        })));
        playerRoot = playerRoot.then(playerRemove);

        // player list <region>
        var playerList = Commands.m_82127_("list");
        var playerListRegionArg = Commands.m_82129_("region", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        playerList = playerList.then(playerListRegionArg.executes(ctx -> {
            String regionName = StringArgumentType.getString(ctx, "region");
            Region r = getRegion(regionName);
            if (r == null) {
                ctx.getSource().m_81352_(Component.m_237113_("Region '" + regionName + "' does not exist."));
                return 0;
            }
            // Read without the lock. It reports the owner as currently stored, or that there is
            // none.
            if (r.owner == null) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("Region '" + regionName + "' has no owner."), false);
            } else {
                ctx.getSource().m_288197_(() -> Component.m_237113_("Region '" + regionName + "' owner: " + r.owner), false);
            }
            return 1;
        }));
        playerRoot = playerRoot.then(playerList);

        regionRoot = regionRoot.then(playerRoot);

        d.register(regionRoot);
    }

    // Top-level command: /country <claim|unclaim|owner>
    private void registerCountryCommands(CommandDispatcher<CommandSourceStack> d) {
        // This root has no requires call, so any source can reach these subcommands. Claim and
        // unclaim then insist on a player source.
        LiteralArgumentBuilder<CommandSourceStack> countryRoot = Commands.m_82127_("country");

        // claim <region>
        var claimNode = Commands.m_82127_("claim");
        var claimRegionArg = Commands.m_82129_("region", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        claimNode = claimNode.then(claimRegionArg.executes(ctx -> {
            // executed by a player: perform ftbchunks claim_as for each chunk
            CommandSourceStack src = ctx.getSource();
            MinecraftServer server = src.m_81377_();
            String regionName = StringArgumentType.getString(ctx, "region");

            ServerPlayer player;
            try {
                // If obtaining the player throws, as for a console source, the command stops here
                // with a message and returns 0.
                player = src.m_81375_();
            } catch (Exception e) {
                src.m_81352_(Component.m_237113_("This command can only be used by a player."));
                return 0;
            }
            // The player's profile name is what gets stored as owner and passed to claim_as.
            String playerName = player.m_36316_().getName();

            Region r = getRegion(regionName);
            if (r == null) {
                src.m_81352_(Component.m_237113_("Region '" + regionName + "' does not exist."));
                return 0;
            }

            // check existing country ownership
            var existing = findRegionByOwner(playerName);
            // Refuses only when the player owns a different region. Claiming a region they already
            // own goes ahead and sends the claim commands again.
            if (existing != null && !existing.getKey().equals(key(regionName))) {
                src.m_81352_(Component.m_237113_("You already own region '" + regions.get(existing.getKey()).displayName + "'. You cannot claim another region."));
                return 0;
            }
            // A region owned by someone else refuses the claim. Owner names are compared ignoring
            // case.
            if (r.owner != null && !r.owner.equalsIgnoreCase(playerName)) {
                src.m_81352_(Component.m_237113_("Region '" + regionName + "' is already owned by '" + r.owner + "'."));
                return 0;
            }

            // An empty region is refused before ownership is assigned, so it never ends up owned
            // with nothing claimed.
            if (r.chunks.isEmpty()) {
                src.m_81352_(Component.m_237113_("Region '" + regionName + "' has no chunks defined."));
                return 0;
            }

            // Assign owner before claiming the chunks
            synchronized (this) {
                // Keeps the existing owner string when the caller already owns the region, so only
                // a free region takes the caller's spelling.
                if (r.owner == null) r.owner = playerName;
            }

            int count = 0;
            // One claim_as command is sent per stored chunk, in list order. The count is just the
            // number of commands sent.
            for (ChunkCoord c : r.chunks) {
                // anchor: block x z at the chunk centre, then the dimension
                String dimName = src.m_81372_().m_46472_().m_135782_().toString();
                String anchor = ((c.x << 4) + 8) + " " + ((c.z << 4) + 8) + " " + dimName;
                // Worked example: player name P and chunk (0, 5) give "/ftbchunks admin claim_as P
                // 1 8 88 <dimName>". The dimension is the caller's, the same for every chunk.
                String cmd = "/ftbchunks admin claim_as " + playerName + " 1 " + anchor;
                runServerCommand(server, cmd);
                count++;
            }

            // Saves the possibly new owner after all claim commands have been handed to
            // runServerCommand.
            saveRegions();
            int finalCount = count;
            src.m_288197_(() -> Component.m_237113_("Claimed " + finalCount + " chunk(s) for region '" + regionName + "'."), false);
            return 1;
        }));
        countryRoot = countryRoot.then(claimNode);

        // unclaim <region>
        var unclaimNode = Commands.m_82127_("unclaim");
        var unclaimRegionArg = Commands.m_82129_("region", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        unclaimNode = unclaimNode.then(unclaimRegionArg.executes(ctx -> {
            // executed by the player who owns the region: perform unclaim_as for each chunk
            CommandSourceStack src = ctx.getSource();
            MinecraftServer server = src.m_81377_();
            String regionName = StringArgumentType.getString(ctx, "region");
            ServerPlayer player;
            try {
                player = src.m_81375_();
            } catch (Exception e) {
                src.m_81352_(Component.m_237113_("This command can only be used by a player."));
                return 0;
            }
            String playerName = player.m_36316_().getName();

            Region r = getRegion(regionName);
            if (r == null) {
                src.m_81352_(Component.m_237113_("Region '" + regionName + "' does not exist."));
                return 0;
            }
            // Only the current owner, matched ignoring case, may unclaim. Other players and
            // unowned regions get a refusal with return 0.
            if (r.owner == null || !r.owner.equalsIgnoreCase(playerName)) {
                src.m_81352_(Component.m_237113_("You are not the owner of region '" + regionName + "'."));
                return 0;
            }

            if (r.chunks.isEmpty()) {
                src.m_81352_(Component.m_237113_("Region '" + regionName + "' has no chunks defined."));
                return 0;
            }

            int count = 0;
            // Block positions are built the same way as in claim: chunk times 16 plus 8, so chunk
            // (-1, 0) becomes block -8, 8.
            for (ChunkCoord c : r.chunks) {
                String dimName = src.m_81372_().m_46472_().m_135782_().toString();
                String anchor = ((c.x << 4) + 8) + " " + ((c.z << 4) + 8) + " " + dimName;
                String cmd = "/ftbchunks admin unclaim_as " + playerName + " 1 " + anchor;
                runServerCommand(server, cmd);
                count++;
            }

            // The owner is cleared even if some unclaim commands failed, since their results are
            // not examined.
            synchronized (this) {
                r.owner = null;
                saveRegions();
            }

            int finalCount = count;
            src.m_288197_(() -> Component.m_237113_("Unclaimed " + finalCount + " chunk(s) and cleared owner for region '" + regionName + "'."), false);
            return 1;
        }));
        countryRoot = countryRoot.then(unclaimNode);

        // owner <region>
        var ownerNode = Commands.m_82127_("owner");
        var ownerRegionArg = Commands.m_82129_("region", StringArgumentType.word())
                .suggests((ctx, sb) -> suggestRegions(sb));
        ownerNode = ownerNode.then(ownerRegionArg.executes(ctx -> {
            String regionName = StringArgumentType.getString(ctx, "region");
            // Anyone may run this lookup, player or not. It only reads the stored owner.
            Region r = getRegion(regionName);
            if (r == null) {
                ctx.getSource().m_81352_(Component.m_237113_("Region '" + regionName + "' does not exist."));
                return 0;
            }
            if (r.owner == null) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("Region '" + regionName + "' has no owner."), false);
            } else {
                ctx.getSource().m_288197_(() -> Component.m_237113_("Region '" + regionName + "' owner: " + r.owner), false);
            }
            return 1;
        }));
        countryRoot = countryRoot.then(ownerNode);

        d.register(countryRoot);
    }

    // Parse x/z args, supporting ~offsets based on player
    private int[] parseChunkCoordsFromArgs(CommandSourceStack source, String xArg, String zArg) {
        boolean xRel = xArg.startsWith("~");
        boolean zRel = zArg.startsWith("~");

        ServerPlayer player = null;
        // The player is fetched only when an argument is relative, so absolute coordinates work
        // from the console.
        if (xRel || zRel) {
            try {
                player = source.m_81375_();
            } catch (Exception e) {
                throw new IllegalArgumentException("Relative coordinates (~) require a player source.");
            }
        }

        // Both values are chunk coordinates. An absolute "10" is taken as chunk 10, not block 10.
        int x = parseSingleChunkCoord(xArg, player, true);
        int z = parseSingleChunkCoord(zArg, player, false);
        return new int[]{x, z};
    }

    private int parseSingleChunkCoord(String arg, ServerPlayer player, boolean isX) {
        // arg forms: "~", "~1", "~-2", "10"
        if (arg.equals("~")) {
            // Guards direct callers that pass no player. Through parseChunkCoordsFromArgs, a
            // relative argument always comes with a player.
            if (player == null) throw new IllegalArgumentException("Relative coordinates (~) require a player source.");
            int block = isX ? player.m_20183_().m_123341_() : player.m_20183_().m_123343_();
            // An arithmetic shift by 4 floors toward negative infinity. Block 17 gives chunk 1,
            // and block -1 gives chunk -1, not 0.
            return block >> 4;
        }
        if (arg.startsWith("~")) {
            if (player == null) throw new IllegalArgumentException("Relative coordinates (~) require a player source.");
            String rest = arg.substring(1);
            int offset = 0;
            // "~" on its own is handled above. This path covers "~n", where Integer.parseInt
            // accepts a sign, so "~-2" gives an offset of -2.
            if (!rest.isEmpty()) {
                try {
                    offset = Integer.parseInt(rest);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid relative coordinate: " + arg);
                }
            }
            int block = isX ? player.m_20183_().m_123341_() : player.m_20183_().m_123343_();
            int chunk = block >> 4;
            // Example: a player at block x = -20 is in chunk -2, so "~-2" gives chunk -4. The
            // offset is counted in chunks, not blocks.
            return chunk + offset;
        }
        try {
            // Any other text, such as "5.5" or "abc", turns into an IllegalArgumentException,
            // which the chunk commands show as the error.
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid chunk coordinate: " + arg);
        }
    }
}
