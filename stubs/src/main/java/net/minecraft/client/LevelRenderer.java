// Stand-in for the host (Minecraft): the world renderer. Nothing is built, so nothing is left to build.
package net.minecraft.client;

public class LevelRenderer {
    /** Whether every visible chunk section has been built and drawn. */
    public boolean hasRenderedAllSections() {
        return true;
    }
}
