// Stand-in for the host (Minecraft): teams, objectives and scores; the stand-in's scoreboard is empty.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.List;

public class Scoreboard {
    public Collection<PlayerTeam> getPlayerTeams() {
        return List.of();
    }

    public Collection<Objective> getObjectives() {
        return List.of();
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        return List.of();
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return null;
    }
}
