/*
 * Drives the region admin commands from the console and from joined players. It checks what they
 * print, which chunks end up claimed in the world and what is written to regions.json. Chunk add
 * and remove take block coordinates and store the chunk holding that block, so (100, -40) becomes
 * chunk (6, -3). Adding a chunk claims it for the region's owner if there is one, else for its
 * linked team. Removing a chunk or a whole region takes the claim back and returns the extra-claim
 * allowance.
 */
package net.brirerix.claimsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RegionCommandsTest extends ServerTest {

    @Test
    void regionsAreSavedOnEachChangeAndLoadedAtTheNextStart() throws Exception {
        run("region create north", "region team set north Wolves", "region chunk add north 100 -40");
        // The file is checked before the stop. start() then builds a new server, so the chunk and
        // team printed afterwards were loaded back from that file.
        assertEquals("Wolves", savedRegion("north").get("teamId").getAsString());
        server.stop();
        server = start();
        assertPrinted(run("region chunk list north", "region team show north"),
                "Chunks in 'north' (1): (6, -3 [Block 96, -48] in minecraft:overworld)",
                "Region 'north' is linked to team 'Wolves'.");
    }

    @Test
    void anUnreadableRegionsFileIsNotOverwritten() throws Exception {
        server.stop();
        // A truncated JSON object that cannot be parsed. The create that follows must leave the
        // file exactly as written, so a regions file that failed to load is not saved over.
        Files.writeString(REGIONS, "{\"north\": {");
        server = start();
        run("region create south");
        assertEquals("{\"north\": {", Files.readString(REGIONS));
    }

    @Test
    void createRefusesANameThatDiffersOnlyInCase() throws Exception {
        assertPrinted(run("region create North"), "[Server] Region 'North' created.");
        // Names clash regardless of case.
        assertPrinted(run("region create north"), "FAILURE: Region 'north' already exists.");
        // The region is saved under the lower-case key, while displayName keeps the spelling that
        // was typed first.
        assertEquals("North", savedRegion("north").get("displayName").getAsString());
    }

    @Test
    void removeUnclaimsFromTheOwnerElseTheTeamAndGivesTheAllowanceBack() {
        run("region create north", "region team set north Wolves", "region chunk add north 100 -40",
                "region create south", "region team set south Wolves", "region chunk add south 0 0",
                "join Alice 0 70 0 minecraft:overworld 0", "as Alice country claim south");
        // Region north has only its team, so Wolves gives the chunk up. Region south was claimed
        // by Alice, so she gives hers up. Each allowance goes back to 0.
        assertPrinted(run("region remove north", "region remove south"),
                "Wolves unclaimed chunk (6, -3)", "Wolves extra claim chunks: 0", "Region 'north' removed.",
                "Alice unclaimed chunk (0, 0)", "Alice extra claim chunks: 0", "Region 'south' removed.");
        assertEquals(Map.of(), claims());
        // Region south was removed too, so the list is empty.
        assertPrinted(run("region remove north", "region list"), "FAILURE: Region 'north' does not exist.", "No regions defined.");
    }

    @Test
    void listNamesEveryRegion() {
        run("region create north", "region create south");
        assertPrinted(run("region list"), "Regions (2): ", "north", "south");
    }

    @Test
    void teamSetShowAndClear() {
        run("region create north");
        assertPrinted(run("region team set north Wolves", "region team show north"),
                "Region 'north' linked to team 'Wolves'.", "Region 'north' is linked to team 'Wolves'.");
        assertPrinted(run("region team clear north", "region team show north"),
                "Region 'north' unlinked from its team.", "Region 'north' has no team linked.");
        assertPrinted(run("region team set south Wolves"), "FAILURE: Region 'south' does not exist.");
    }

    @Test
    void chunkAddRecordsTheChunkHoldingTheBlockAndClaimsItForTheTeam() throws Exception {
        run("region create north", "region team set north Wolves");
        // Block (-1, -17) lies in chunk (-1, -2), because -1 / 16 rounds down to -1 and -17 / 16
        // to -2. The saved entry holds the chunk coordinates, not the block ones.
        assertPrinted(run("region chunk add north -1 -17"), "Wolves extra claim chunks: 1",
                "Added block (-1, -17) [Chunk -1, -2] in minecraft:overworld to region 'north' and claimed as 'Wolves'.");
        assertEquals(Map.of("minecraft:overworld -1 -2", "Wolves"), claims());
        assertEquals("{\"x\":-1,\"z\":-2,\"dimension\":\"minecraft:overworld\"}",
                savedRegion("north").getAsJsonArray("chunks").get(0).toString());
    }

    @Test
    void chunkAddResolvesTildeFromThePlayerInThePlayersDimension() {
        // Op stands at block (100, -40) in the nether. Then ~ ~-1 gives (100, -41), chunk (6, -3),
        // and ~20 ~ gives (120, -40), chunk (7, -3). Both chunks are claimed in Op's dimension
        // rather than the overworld.
        run("region create north", "region team set north Wolves", "join Op 100 70 -40 minecraft:the_nether 2",
                "as Op region chunk add north ~ ~-1", "as Op region chunk add north ~20 ~");
        assertEquals(Map.of("minecraft:the_nether 6 -3", "Wolves", "minecraft:the_nether 7 -3", "Wolves"), claims());
    }

    @Test
    void chunkAddClaimsForTheOwnerBeforeTheTeamAndForNobodyWithNeither() {
        // Alice never joined, so player add accepts a name that is not online. Region south has
        // neither a team nor an owner.
        run("region create north", "region team set north Wolves", "region player add Alice north", "region create south");
        assertPrinted(run("region chunk add south 0 0"), "no team linked (use /region team set), so it was not claimed in-world.");
        run("region chunk add north 100 -40");
        // The chunk goes to owner Alice although north is also linked to Wolves.
        assertEquals(Map.of("minecraft:overworld 6 -3", "Alice"), claims());
    }

    @Test
    void chunkAddRefusesADuplicateABadCoordinateAndTildeFromTheConsole() {
        run("region create north", "region chunk add north 100 -40", "join Op 0 70 0 minecraft:overworld 2");
        // Block (111, -33) falls in chunk (6, -3), the chunk already added from (100, -40), so it
        // counts as a duplicate.
        assertPrinted(run("region chunk add north 111 -33"),
                "FAILURE: Chunk containing block (111, -33) in minecraft:overworld is already in region 'north'.");
        assertPrinted(run("region chunk add north 1x 0"), "FAILURE: Invalid X coordinate: '1x'.");
        assertPrinted(run("as Op region chunk add north 0 ~z"), "FAILURE: Invalid Z coordinate: '~z'.");
        // The console has no position to resolve ~ against.
        assertPrinted(run("region chunk add north ~ 0"), "FAILURE: Relative coordinates require a player to resolve '~'.");
        assertPrinted(run("region chunk add south 0 0"), "FAILURE: Region 'south' does not exist.");
        // None of the refused adds changed the region, so it still holds its one chunk.
        assertPrinted(run("region chunk list north"), "Chunks in 'north' (1)");
    }

    @Test
    void chunkRemoveUnclaimsAndGivesTheAllowanceBack() {
        run("region create north", "region team set north Wolves", "region chunk add north 100 -40");
        // Block (97, -33) is another block of chunk (6, -3). Any block of a stored chunk removes
        // it.
        assertPrinted(run("region chunk remove north 97 -33"), "Wolves unclaimed chunk (6, -3)", "Wolves extra claim chunks: 0",
                "Removed block (97, -33) [Chunk 6, -3] in minecraft:overworld from region 'north'.");
        assertEquals(Map.of(), claims());
        assertPrinted(run("region chunk remove north 97 -33"),
                "FAILURE: Chunk containing block (97, -33) in minecraft:overworld is not in region 'north'.");
    }

    @Test
    void chunkListShowsEachChunkWithItsCornerBlockAndDimension() {
        run("region create north");
        assertPrinted(run("region chunk list north"), "Region 'north' has no chunks.");
        // Block (-40, 100) is chunk (-3, 6). The bracket shows that chunk's corner block (-48,
        // 96), its smallest X and Z.
        assertPrinted(run("region chunk add north -40 100", "region chunk list north"),
                "Chunks in 'north' (1): (-3, 6 [Block -48, 96] in minecraft:overworld)");
    }

    @Test
    void playerAddRemoveAndListKeepOneRegionPerPlayer() {
        run("region create north", "region create south", "region team set north Wolves", "region chunk add north 100 -40",
                "join Alice 100 70 -40 minecraft:overworld 0", "as Alice country claim north");
        assertPrinted(run("region player list north", "region player list south"),
                "Region 'north' owner: Alice", "Region 'south' has no owner.");
        // Lower-case 'alice' is refused as owning another region, so owner names match ignoring
        // case. Bob cannot take north while it has an owner, and he cannot be removed because he
        // is not its owner.
        assertPrinted(run("region player add alice south", "region player add Bob north", "region player remove Bob north"),
                "FAILURE: Player 'alice' already owns another region.", "FAILURE: Region 'north' is already owned by 'Alice'.",
                "FAILURE: Player 'Bob' is not the owner of region 'north'.");
        assertPrinted(run("region player remove Alice north"), "Player 'Alice' removed as owner of region 'north' and chunks unclaimed.");
        // Removing the owner hands the chunk back to the linked team.
        assertEquals(Map.of("minecraft:overworld 6 -3", "Wolves"), claims());
        assertPrinted(run("region player add Bob north"), "Player 'Bob' is now owner of region 'north'.");
        // Bob never joined, yet adding him as owner claims the chunk in his name.
        assertEquals(Map.of("minecraft:overworld 6 -3", "Bob"), claims());
    }

    @Test
    void suggestsRegionNamesOnlinePlayersAndThePlayersCoordinate() {
        run("region create north", "join Op 100 70 -40 minecraft:overworld 2");
        assertPrinted(run("tab country claim "), "Suggestions: north");
        assertPrinted(run("tab region player add "), "Suggestions: Op");
        // Op stands at block (100, -40), so he is offered ~ and his own X, and then ~ and his own
        // Z.
        assertPrinted(run("as Op tab region chunk add north "), "Suggestions: ~, 100");
        assertPrinted(run("as Op tab region chunk add north 100 "), "Suggestions: ~, -40");
        // The console has no position and gets only ~. The line separator right after it proves
        // that nothing else was offered.
        assertPrinted(run("tab region chunk add north "), "[Server] Suggestions: ~" + System.lineSeparator());
    }

    @Test
    void regionNeedsPermissionLevel2AndCountryNone() {
        run("region create north", "join Alice 100 70 -40 minecraft:overworld 0", "join Op 100 70 -40 minecraft:overworld 2");
        // Alice joined at level 0 and Op at level 2, as the last field of join. The region
        // commands are hidden from Alice, so her line does not parse at all, while country
        // commands still work for her.
        assertPrinted(run("as Alice region list"), "[Alice] FAILURE: Unknown or incomplete command");
        assertPrinted(run("as Op region list"), "[Op] Regions (1): north");
        assertPrinted(run("as Alice country owner north"), "[Alice] Region 'north' has no owner.");
    }
}
