// Stand-in for the host (Minecraft): one holder's score; the number format is left untyped.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record PlayerScoreEntry(String owner, int value, Component display, Object numberFormatOverride) {
}
