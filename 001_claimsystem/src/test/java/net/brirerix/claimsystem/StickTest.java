/*
 * Checks the region stick. After an operator binds it to a region, a click on a block adds the
 * square of chunks around that block's chunk to the region and claims them. A use adds the chunk
 * of the block in the player's sight. The size sets the radius, so radius r covers (2r + 1)²
 * chunks. The binding lasts until stick off, or until its region is gone.
 */
package net.brirerix.claimsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StickTest extends ServerTest {

    @Test
    void clickAddsAndClaimsTheSquareOfChunksAroundTheBlockUntilStickOff() {
        run("region create north", "region team set north Wolves", "join Op 100 70 -40 minecraft:overworld 2",
                "as Op region stick set north", "as Op region stick size 1");
        // Block (100, -40) is chunk (6, -3). Radius 1 spans X 5 to 7 and Z -4 to -2, which is 9
        // chunks.
        assertPrinted(run("click Op 100 63 -40"), "Wolves extra claim chunks: 9", "Added 9 chunk(s) (radius 1) to region 'north'.");
        // Block (116, -40) is chunk (7, -3). Its square reaches X 8, so only the 3 chunks of that
        // column are new, and Wolves ends at 12.
        assertPrinted(run("click Op 116 63 -40"), "Wolves extra claim chunks: 12", "Added 3 chunk(s) (radius 1)");
        assertTrue(claims().containsKey("minecraft:overworld 8 -2"));
        assertPrinted(run("click Op 100 63 -40"), "All chunks in that area (radius 1) are already in region 'north'.");
        run("as Op region stick off");
        // With the stick off, a click prints nothing and claims nothing.
        assertEquals("", run("click Op 0 63 0"));
        assertEquals(12, claims().size());
    }

    @Test
    void useAddsTheChunkOfTheBlockInSight() {
        run("region create north", "join Bob 0 64 0 minecraft:overworld 2", "as Bob region stick set north");
        // The chunk added is (2, 0), where the sight meets a block, not Bob's own chunk (0, 0).
        assertPrinted(run("use Bob 20 -1 0"), "Added 1 chunk(s) (radius 0) to region 'north'.");
        assertPrinted(run("region chunk list north"), "(2, 0 [Block 32, 0] in minecraft:overworld)");
        // Nothing is added when no block lies within 128 blocks of sight.
        assertPrinted(run("use Bob 0 1 0"), "No block in sight within 128 blocks.");
        run("as Bob region stick off");
    }

    @Test
    void stickRefusesTheConsoleAMissingRegionAndARadiusOver100() {
        run("region create north", "join Op 100 70 -40 minecraft:overworld 2");
        assertPrinted(run("region stick set north"), "FAILURE: This command can only be used by a player.");
        assertPrinted(run("as Op region stick set south"), "FAILURE: Region 'south' does not exist.");
        // The argument's range refuses 101 while the line is parsed, before the command runs.
        assertPrinted(run("as Op region stick size 101"), "[Op] FAILURE: Integer must not be more than 100");
    }

    @Test
    void aClickForARemovedRegionDropsTheBinding() {
        run("region create north", "join Op 100 70 -40 minecraft:overworld 2", "as Op region stick set north", "region remove north");
        assertPrinted(run("click Op 0 63 0"), "Region 'north' no longer exists.");
        // The first click after removal dropped the binding, so the next one is silent.
        assertEquals("", run("click Op 0 63 0"));
    }
}
