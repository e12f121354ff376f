/*
 * Checks the country commands, which let a player take over a region linked to a team, hand it
 * back and see who holds it. Each test starts with region north linked to team Wolves. It holds
 * the chunk of block (100, -40), which is chunk (6, -3) since 100 / 16 and -40 / 16 round down to
 * 6 and -3. Two players have joined, and Alice stands in that chunk. Lines starting "as <name>"
 * run for that player. Results are read from the printed text, from the claims held in the world
 * and from the saved regions file.
 */
package net.brirerix.claimsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CountryCommandsTest extends ServerTest {

    @BeforeEach
    void northHeldByWolves() {
        run("region create north", "region team set north Wolves", "region chunk add north 100 -40",
                "join Alice 100 70 -40 minecraft:overworld 0", "join Bob 0 70 0 minecraft:overworld 0");
    }

    @Test
    void claimMovesTheChunksFromTheTeamToThePlayer() throws Exception {
        // Both the chunk and one chunk of extra-claim allowance move from Wolves to Alice.
        // assertPrinted only checks that each text appears, so the order of these messages is not
        // tested.
        assertPrinted(run("as Alice country claim north"), "Alice extra claim chunks: 1", "Wolves unclaimed chunk (6, -3)",
                "Alice claimed chunk (6, -3)", "Wolves extra claim chunks: 0",
                "Claimed 1 chunk(s) for region 'north' and transferred them to Alice.");
        assertEquals(Map.of("minecraft:overworld 6 -3", "Alice"), claims());
        assertEquals("Alice", savedRegion("north").get("owner").getAsString());
    }

    @Test
    void claimRefusesTheConsoleRegionsWithoutChunksOrTeamASecondRegionAndAnotherOwner() {
        run("region create bare", "region create teamless", "region chunk add teamless 0 0",
                "region create south", "region team set south Wolves", "region chunk add south 16 0");
        assertPrinted(run("country claim north"), "FAILURE: This command can only be used by a player.");
        // Region bare has neither chunks nor a team, yet it gets the chunk message, so chunks are
        // checked before the team.
        assertPrinted(run("as Alice country claim bare"), "FAILURE: Region 'bare' has no chunks defined.");
        assertPrinted(run("as Alice country claim teamless"), "FAILURE: Region 'teamless' has no team linked.");
        run("as Alice country claim north");
        // Region south could be claimed on its own terms but is refused, because a player may own
        // only one region.
        assertPrinted(run("as Alice country claim south"), "FAILURE: You already own region 'north'. You cannot claim another region.");
        assertPrinted(run("as Alice country claim north"), "FAILURE: Region 'north' is already claimed by you.");
        assertPrinted(run("as Bob country claim north"), "FAILURE: Region 'north' is already owned by 'Alice'.");
        // Region south's chunk, from block (16, 0), is chunk (1, 0) and stays with Wolves after
        // the refused claim.
        assertEquals("Wolves", claims().get("minecraft:overworld 1 0"));
    }

    @Test
    void unclaimGivesTheChunksBackToTheTeamOnlyForTheOwner() throws Exception {
        run("as Alice country claim north");
        assertPrinted(run("as Bob country unclaim north"), "FAILURE: You are not the owner of region 'north'.");
        assertPrinted(run("as Alice country unclaim north"),
                "Unclaimed 1 chunk(s), returned them to the team, and cleared owner for region 'north'.");
        // With a team linked, unclaiming hands the chunk back to Wolves rather than leaving it
        // free.
        assertEquals(Map.of("minecraft:overworld 6 -3", "Wolves"), claims());
        assertNull(savedRegion("north").get("owner"));
    }

    @Test
    void ownerShowsWhoHoldsTheRegion() {
        assertPrinted(run("as Bob country owner north"), "Region 'north' has no owner.");
        run("as Alice country claim north");
        assertPrinted(run("as Bob country owner north", "as Bob country owner south"),
                "Region 'north' owner: Alice", "FAILURE: Region 'south' does not exist.");
    }
}
