// Stand-in for the host (Fabric Loader): a mod version.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();
}
