/*
 * Checks the country commands for a region that has no team. Claiming puts each of its chunks
 * straight into the player's name, and unclaiming frees them entirely. Each test starts with
 * region north holding chunks (6, -3) and (-1, 0), given as chunk coordinates, and with Alice and
 * Bob joined.
 */
package net.brirerix.claimsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CountryCommandsTest extends ServerTest {

    @BeforeEach
    void northWithTwoChunks() {
        run("region create north", "region chunk add 6 -3 north", "region chunk add -1 0 north",
                "join Alice 100 70 -40 minecraft:overworld 0", "join Bob 0 70 0 minecraft:overworld 0");
    }

    @Test
    void claimAndUnclaimEachChunkOfTheRegionForThePlayer() throws Exception {
        assertPrinted(run("as Alice country claim north"), "[Alice] Claimed 2 chunk(s) for region 'north'.");
        // Every chunk of the region goes to Alice, whatever chunk she stands in.
        assertEquals(Map.of("minecraft:overworld 6 -3", "Alice", "minecraft:overworld -1 0", "Alice"), claims());
        assertPrinted(run("as Alice country unclaim north"), "[Alice] Unclaimed 2 chunk(s) and cleared owner for region 'north'.");
        // With no team to hand them back to, the chunks end up unclaimed.
        assertEquals(Map.of(), claims());
        assertNull(savedRegion("north").get("owner"));
    }

    @Test
    void claimRefusesTheConsoleRegionsWithoutChunksASecondRegionAndAnotherOwner() {
        run("region create bare", "region create south", "region chunk add 0 0 south");
        assertPrinted(run("country claim north"), "FAILURE: This command can only be used by a player.");
        // A region without chunks cannot be claimed.
        assertPrinted(run("as Alice country claim bare"), "FAILURE: Region 'bare' has no chunks defined.");
        run("as Alice country claim north");
        // Region south could be claimed, but a player may own only one region.
        assertPrinted(run("as Alice country claim south"), "FAILURE: You already own region 'north'. You cannot claim another region.");
        assertPrinted(run("as Bob country claim north"), "FAILURE: Region 'north' is already owned by 'Alice'.");
        // Only north's two chunks are claimed. South's chunk (0, 0) never was, because chunk add
        // only records the chunk.
        assertEquals(2, claims().size());
    }

    @Test
    void unclaimIsOnlyForTheOwner() {
        run("as Alice country claim north");
        assertPrinted(run("as Bob country unclaim north"), "FAILURE: You are not the owner of region 'north'.");
        // The refused unclaim left both of Alice's chunks in place.
        assertEquals(2, claims().size());
    }

    @Test
    void ownerShowsWhoHoldsTheRegion() {
        assertPrinted(run("as Bob country owner north"), "Region 'north' has no owner.");
        run("as Alice country claim north");
        assertPrinted(run("as Bob country owner north", "as Bob country owner south"),
                "Region 'north' owner: Alice", "FAILURE: Region 'south' does not exist.");
    }
}
