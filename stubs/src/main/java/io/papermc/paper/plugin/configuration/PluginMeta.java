// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package io.papermc.paper.plugin.configuration;

/** Name, version and main class as read from plugin.yml. */
public final class PluginMeta {

    /**
     * In Paper this is an interface.
     */
    private final String name;
    private final String version;
    private final String mainClass;

    public PluginMeta(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.mainClass = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMainClass() {
        return mainClass;
    }
}
