// Stand-in for the host (Fabric Loader): thrown when a version string cannot be parsed.
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
