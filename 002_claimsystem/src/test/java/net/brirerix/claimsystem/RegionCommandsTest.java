/*
 * Checks the region admin commands. Chunk add and remove take chunk coordinates, X and Z first and
 * the region name last, and adding a chunk claims nothing in the world. The tests cover saving and
 * reloading regions.json, names that clash regardless of case, ~ resolved from the player's chunk,
 * and the refusal each command gives. They also cover one owned region per player and suggestions
 * of region names. Output, claims and the saved file are read through ServerTest.
 */
package net.brirerix.claimsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RegionCommandsTest extends ServerTest {

    @Test
    void regionsPersistAcrossARestart() throws Exception {
        // Alice never joined, yet she becomes owner, and the owner is saved at once.
        run("region create north", "region chunk add 6 -3 north", "region player add Alice north");
        assertEquals("Alice", savedRegion("north").get("owner").getAsString());
        server.stop();
        // A new server loads north back from the file, with its chunk and owner.
        server = start();
        assertPrinted(run("region chunk list north", "region player list north"),
                "Chunks in 'north' (1): (6, -3)", "Region 'north' owner: Alice");
    }

    @Test
    void anUnreadableRegionsFileIsNotOverwritten() throws Exception {
        server.stop();
        // A truncated JSON object that cannot be parsed. The later create must leave it unchanged.
        Files.writeString(REGIONS, "{\"north\": {");
        server = start();
        run("region create south");
        assertEquals("{\"north\": {", Files.readString(REGIONS));
    }

    @Test
    void createRemoveAndList() {
        assertPrinted(run("region list"), "No regions defined.");
        // The list shows the spelling that was typed first.
        assertPrinted(run("region create North", "region create north", "region list"),
                "[Server] Region 'North' created.", "FAILURE: Region 'north' already exists.", "Regions (1): North");
        // Removing north finds North regardless of case.
        assertPrinted(run("region remove north", "region remove north", "region list"),
                "[Server] Region 'north' removed.", "FAILURE: Region 'north' does not exist.", "No regions defined.");
    }

    @Test
    void chunkAddTakesChunkCoordinatesAndTildeFromThePlayersChunk() {
        // Op stands at block (-20, 100), which is chunk (-2, 6). So ~3 ~ gives (1, 6), ~-1 5 gives
        // (-3, 5), and -4 7 is taken as it stands.
        run("region create north", "join Op -20 70 100 minecraft:overworld 2",
                "as Op region chunk add ~3 ~ north", "as Op region chunk add ~-1 5 north", "region chunk add -4 7 north");
        // The list keeps the chunks in the order they were added.
        assertPrinted(run("region chunk list north"), "Chunks in 'north' (3): (1, 6), (-3, 5), (-4, 7)");
        // No add claimed anything, since chunk add only records the chunk.
        assertEquals(Map.of(), claims());
    }

    @Test
    void chunkAddAndRemoveRefuseDuplicatesBadCoordinatesAndTildeFromTheConsole() {
        run("region create north", "region chunk add 6 -3 north", "join Op 0 70 0 minecraft:overworld 2");
        assertPrinted(run("region chunk add 6 -3 north"), "FAILURE: Chunk (6, -3) is already in region 'north'.");
        assertPrinted(run("region chunk add x1 0 north"), "FAILURE: Invalid chunk coordinate: x1");
        // The text after ~ must be a number.
        assertPrinted(run("as Op region chunk add ~x 0 north"), "FAILURE: Invalid relative coordinate: ~x");
        assertPrinted(run("region chunk add ~ 0 north"), "FAILURE: Relative coordinates (~) require a player source.");
        assertPrinted(run("region chunk add 0 0 south"), "FAILURE: Region 'south' does not exist.");
        // Chunk (6, 3) differs from the stored (6, -3) only in the sign of Z, so it is not found.
        assertPrinted(run("region chunk remove 6 3 north"), "FAILURE: Chunk (6, 3) is not in region 'north'.");
        assertPrinted(run("region chunk remove 6 -3 north", "region chunk list north"),
                "Removed chunk (6, -3) from region 'north'.", "Region 'north' has no chunks.");
    }

    @Test
    void playerAddRemoveAndListKeepOneRegionPerPlayer() {
        run("region create north", "region create south", "region chunk add 6 -3 north",
                "join Alice 0 70 0 minecraft:overworld 0", "as Alice country claim north");
        assertPrinted(run("region player list north", "region player list south"),
                "Region 'north' owner: Alice", "Region 'south' has no owner.");
        // Lower-case 'alice' is refused, so owner names match ignoring case.
        assertPrinted(run("region player add alice south", "region player add Bob north", "region player remove Bob north"),
                "FAILURE: Player 'alice' already owns another region.", "FAILURE: Region 'north' is already owned by 'Alice'.",
                "FAILURE: Player 'Bob' is not the owner of region 'north'.");
        assertPrinted(run("region player remove Alice north"), "Player 'Alice' removed as owner of region 'north' and chunks unclaimed.");
        // With no team, removing the owner leaves no claims at all.
        assertEquals(Map.of(), claims());
        assertPrinted(run("region player add Bob north"), "Player 'Bob' is now owner of region 'north'.");
    }

    @Test
    void suggestsRegionNames() {
        run("region create north", "region create South");
        // The region name is the last argument of chunk add, so after two coordinates the names
        // are offered in their saved case.
        assertPrinted(run("tab region chunk add 1 2 "), "Suggestions: ", "north", "South");
    }

    @Test
    void regionNeedsPermissionLevel2() {
        run("region create north", "join Alice 0 70 0 minecraft:overworld 0", "join Op 0 70 0 minecraft:overworld 2");
        // Alice joined at level 0 and Op at level 2. The region commands do not even parse for
        // Alice.
        assertPrinted(run("as Alice region list"), "[Alice] FAILURE: Unknown or incomplete command");
        assertPrinted(run("as Op region list"), "[Op] Regions (1): north");
    }
}
