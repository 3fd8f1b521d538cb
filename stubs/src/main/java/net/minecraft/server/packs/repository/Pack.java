// Stand-in for the host (Minecraft): one available resource pack.
package net.minecraft.server.packs.repository;

public class Pack {
    private final PackSource packSource;

    public Pack(PackSource packSource) {
        this.packSource = packSource;
    }

    public PackSource getPackSource() {
        return packSource;
    }
}
