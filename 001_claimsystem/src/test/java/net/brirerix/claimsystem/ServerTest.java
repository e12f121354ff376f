/*
 * Gives each test a new server and lets it drive that server by console lines. Before each test,
 * startServer removes regions.json and starts a server. After each test, stopServer stops
 * whichever server is current. Tests that check reloading call stop() and start() again in the
 * middle. Every server built by one test object prints into the one buffer out. run() clears that
 * buffer before its lines, so each call returns only their own output.
 */
package net.brirerix.claimsystem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.dedicated.DedicatedServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the mod in the stand-in server as the README's start command does, from an empty
 * regions file, and feeds it console lines.
 */
abstract class ServerTest {
    /**
     * A relative path, so it lies under the working directory of the test run. savedRegion reads
     * it from disk to check what was actually written.
     */
    static final Path REGIONS = Path.of("config", "claimsystem", "regions.json");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    DedicatedServer server;

    @BeforeEach
    void startServer() throws Exception {
        Files.deleteIfExists(REGIONS);
        server = start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    DedicatedServer start() throws ReflectiveOperationException {
        // Autoflush is on, so each printed line is in the buffer by the time run() reads it.
        DedicatedServer started = new DedicatedServer(new PrintStream(out, true, StandardCharsets.UTF_8));
        started.start("net.brirerix.claimsystem.Test");
        return started;
    }

    /** Runs the console lines and returns what they printed. */
    String run(String... lines) {
        out.reset();
        for (String line : lines) server.console(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Keys are the dimension and the chunk X and Z separated by spaces, and values are the
     * claiming name, as in "minecraft:overworld 6 -3" to "Alice".
     */
    Map<String, String> claims() {
        return server.ftbChunks().claims();
    }

    static JsonObject savedRegion(String key) throws IOException {
        // Gson gives null when no region is saved under key.
        return JsonParser.parseString(Files.readString(REGIONS)).getAsJsonObject().getAsJsonObject(key);
    }

    static void assertPrinted(String output, String... expected) {
        // Only checks that each text occurs somewhere in the output, so neither order nor extra
        // lines matter.
        for (String text : expected) assertTrue(output.contains(text), "missing '" + text + "' in:\n" + output);
    }
}
