// Stand-in for the host (Minecraft): a scoreboard team.
package net.minecraft.world.scores;

public class PlayerTeam {
}
