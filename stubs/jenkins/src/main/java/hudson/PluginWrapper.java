/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson;

public class PluginWrapper {

    private final String shortName;

    private final String version;

    public PluginWrapper(final String shortName, final String version) {
        this.shortName = shortName;
        this.version = version;
    }

    public String getShortName() {
        return shortName;
    }

    public String getVersion() {
        return version;
    }
}
