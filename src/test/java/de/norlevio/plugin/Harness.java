package de.norlevio.plugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;

import stubs.Console;

/** Starts NorleVio from its plugin.yml on the stand-in server in a folder, and types console lines. */
final class Harness implements AutoCloseable {

    /**
     * Each start or restart builds a new server on this same folder, so plug-in state carries over
     * only through the files under plugins/NorleVio.
     */
    final Path dir;
    /**
     * Synchronized because the server may add lines from another thread while a test reads them.
     */
    final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private Server server;
    private Console console;

    Harness(final Path dir) throws Exception {
        this.dir = dir;
        this.start();
    }

    void start() throws Exception {
        this.server = new Server(this.dir.toFile(), this.out::add);
        this.server.loadPlugin(Harness.class.getClassLoader());
        this.console = new Console(this.server);
    }

    /** Runs the lines and gives what they printed, each line ending in a newline. */
    String run(final String... lines) {
        // Lines before this index belong to earlier calls or to startup and are left out.
        final int from = this.out.size();
        for (final String l : lines) {
            this.console.handle(l);
        }
        // The sublist is a view, and String.join walks it, so the list's own lock has to be held
        // while it is read.
        synchronized (this.out) {
            // With nothing printed the result is just "\n".
            return String.join("\n", this.out.subList(from, this.out.size())) + "\n";
        }
    }

    /** A player with the owner role, named by the console. */
    void owner(final String name) {
        this.run("join " + name, "fmt role " + name + " owner");
    }

    Path file(final String name) {
        return this.dir.resolve("plugins/NorleVio/" + name);
    }

    String data() throws Exception {
        return Files.readString(this.file("data.yml"));
    }

    void restart() throws Exception {
        // Shuts the server down before the new start, so the plug-in is disabled before data.yml
        // is read again.
        this.close();
        this.start();
    }

    @Override
    public void close() {
        this.server.shutdown();
    }
}
