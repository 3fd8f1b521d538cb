// Stand-in for the host (Minecraft): a world; clear weather, nothing plays.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.scores.Scoreboard;

/**
 * Rain and thunder are always 0 here, and every position shares one biome, unlike Minecraft, which
 * tracks weather and looks up each position's biome.
 */
public class Level {
    private final WorldBorder worldBorder = new WorldBorder();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Holder<Biome> biome = Holder.direct(new Biome());

    public float getRainLevel(float partialTick) {
        return 0;
    }

    public float getThunderLevel(float partialTick) {
        return 0;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public int getSeaLevel() {
        return 63;
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }
}
