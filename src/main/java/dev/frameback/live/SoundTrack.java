package dev.frameback.live;

import com.mojang.blaze3d.audio.ListenerTransform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Records the sounds the client plays, with their motion and gain over time and the listener's
 * pose, so {@link AudioMixer} can mix them into a video's audio. Only records while live capture is
 * active or an export clock is set.
 */
public final class SoundTrack {
    private SoundTrack() {
    }

    /** A sound event that is never recorded. */
    private static Identifier ignored;

    /**
     * Only one sound event is ignored at a time: a new call replaces the last, and null ignores
     * nothing.
     */
    public static void ignore(Identifier soundEvent) {
        ignored = soundEvent;
    }

    /**
     * One recorded sound: its resource, start and stop time, whether it streams, loops and is
     * positional, and its samples of {@code {nanos, x, y, z, gain, pitch}}. {@code
     * attenuationDistance} is the distance at which a linear sound fades out; 0 for the others.
     */
    public static final class Voice {
        final long startNanos;
        final Identifier path;
        final boolean stream;
        final boolean looping;
        final boolean positional;
        final float attenuationDistance;
        /**
         * Long.MAX_VALUE means still playing, so the overlap test in snapshot treats the voice as
         * open-ended.
         */
        volatile long stopNanos = Long.MAX_VALUE;
        /**
         * Never empty: started adds the first sample, and tick reads the last entry without
         * checking.
         */
        final List<double[]> moves = new ArrayList<>(1);

        Voice(long start, Identifier path, boolean stream, boolean looping, boolean positional,
              float attenuationDistance) {
            this.startNanos = start;
            this.path = path;
            this.stream = stream;
            this.looping = looping;
            this.positional = positional;
            this.attenuationDistance = attenuationDistance;
        }
    }

    /** The listener's position and right vector at a moment: see {@link #listener}. */
    public record Pose(long nanos, Vec3 position, Vec3 right) {
    }

    /** How long finished voices and listener poses are kept. */
    private static final long KEEP_NANOS = 600_000_000_000L;
    /** Minimum spacing between two recorded listener poses. */
    private static final long LISTENER_STEP = 25_000_000L;

    /**
     * Voices in start order. Aging stops at the first voice still kept, so later voices wait
     * behind it.
     */
    private static final ArrayDeque<Voice> voices = new ArrayDeque<>();
    /** The voices still playing, keyed by their sound instance. */
    private static final Map<SoundInstance, Voice> playing = new IdentityHashMap<>();
    private static final ArrayDeque<Pose> poses = new ArrayDeque<>();

    /** The export's virtual clock, or {@code null} while recording live in real time. */
    private static LongSupplier exportClock;


    /** A sound instance that just started playing. */
    public static synchronized void started(SoundInstance instance, Minecraft mc) {
        // Nothing is recorded unless live capture runs or an export clock is set.
        if (exportClock == null && !LiveCapture.active()) {
            return;
        }
        if (instance.getIdentifier().equals(ignored)) {
            return;
        }
        Sound sound = instance.getSound();
        if (sound == null) {
            return;
        }
        long now = now();
        // A negative time, such as an export clock before its zero, records nothing.
        if (now < 0) {
            return;
        }
        // A relative sound at the origin plays at the listener and counts as not positional.
        boolean positional = !instance.isRelative()
                || instance.getX() != 0 || instance.getY() != 0 || instance.getZ() != 0;
        // Only linear, non-relative sounds fade with distance: their reach is the attenuation
        // distance scaled by volume (at least 1). Everything else gets 0.
        boolean linear = instance.getAttenuation() == SoundInstance.Attenuation.LINEAR
                && !instance.isRelative();
        // For example, volume 2 with attenuation distance 16 gives 32, and volume 0.5 with 16
        // gives 16.
        Voice v = new Voice(now, sound.getPath(), sound.shouldStream(), instance.isLooping(),
                positional, linear ? Math.max(instance.getVolume(), 1f) * sound.getAttenuationDistance() : 0f);
        v.moves.add(state(now, instance, mc));
        voices.add(v);
        playing.put(instance, v);
    }

    /**
     * Builds one sample as {nanos, x, y, z, gain, pitch}. Volume 1.5 with category 0.8 gives gain
     * 1 × 0.8 = 0.8, and pitch 3 is stored as 2.
     */
    private static double[] state(long now, SoundInstance s, Minecraft mc) {
        float category = mc.options.getFinalSoundSourceVolume(s.getSource());
        float gain = Math.min(Math.max(s.getVolume(), 0f), 1f) * Math.min(Math.max(category, 0f), 1f);
        return new double[]{now, s.getX(), s.getY(), s.getZ(),
                gain, Math.min(Math.max(s.getPitch(), 0.5f), 2f)};
    }

    /** One client tick: close finished voices, sample live ones, and age out old entries. */
    public static synchronized void tick(Minecraft mc) {
        long now = now();
        if (now < 0) {
            return;
        }
        Iterator<Map.Entry<SoundInstance, Voice>> it = playing.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SoundInstance, Voice> e = it.next();
            SoundInstance s = e.getKey();
            Voice v = e.getValue();
            // For its first 150 ms a voice stays open even if the sound manager does not yet
            // report it active. Without this a sound could close on the tick it started.
            if (now - v.startNanos > 150_000_000L && !mc.getSoundManager().isActive(s)) {
                v.stopNanos = now;
                it.remove();
                continue;
            }
            // Other instances never move, so their start sample is their only one.
            if (s instanceof TickableSoundInstance) {
                // Sample every tick, but store only a change in position, gain or pitch.
                double[] last = v.moves.get(v.moves.size() - 1);
                double[] cur = state(now, s, mc);
                if (cur[1] != last[1] || cur[2] != last[2] || cur[3] != last[3]
                        || cur[4] != last[4] || cur[5] != last[5]) {
                    v.moves.add(cur);
                }
            }
        }
        // Drop voices that ended more than KEEP_NANOS ago or started more than twice that ago.
        while (!voices.isEmpty()) {
            Voice v = voices.peekFirst();
            long end = v.stopNanos == Long.MAX_VALUE ? now : v.stopNanos;
            // KEEP_NANOS is 600 s. A voice still playing counts now as its end, so it is dropped
            // 1200 s after its start.
            if (now - end < KEEP_NANOS && now - v.startNanos < 2 * KEEP_NANOS) {
                break;
            }
            voices.pollFirst();
        }
        // Poses are added in time order, so the oldest are always at the front.
        while (!poses.isEmpty() && now - poses.peekFirst().nanos > KEEP_NANOS) {
            poses.pollFirst();
        }
    }

    /** Once per rendered frame: record where the listener is, at most one pose per LISTENER_STEP. */
    public static synchronized void listener(Minecraft mc) {
        long now = now();
        // At most one pose per 25 ms, which is about 40 poses a second however fast frames render.
        if (now < 0 || !poses.isEmpty() && now - poses.peekLast().nanos < LISTENER_STEP) {
            return;
        }
        ListenerTransform t = mc.getSoundManager().getListenerTransform();
        poses.add(new Pose(now, t.position(), t.right()));
    }

    /** A copy of the sounds overlapping {@code [from, to]}, stable while it renders on another thread. */
    static synchronized Snapshot snapshot(long from, long to) {
        // The copies let tick keep appending to the live lists while the mixer reads. The sample
        // arrays are shared, but nothing writes to them after they are created.
        List<Voice> vs = new ArrayList<>();
        for (Voice v : voices) {
            // Inclusive at both ends. A voice still playing overlaps every range that ends at or
            // after its start.
            if (v.startNanos <= to && v.stopNanos >= from) {
                Voice copy = new Voice(v.startNanos, v.path, v.stream, v.looping,
                        v.positional, v.attenuationDistance);
                copy.stopNanos = v.stopNanos;
                copy.moves.addAll(v.moves);
                vs.add(copy);
            }
        }
        // Keep poses up to a second outside the range so its ends can be interpolated.
        List<Pose> ps = new ArrayList<>();
        for (Pose p : poses) {
            if (p.nanos >= from - 1_000_000_000L && p.nanos <= to + 1_000_000_000L) {
                ps.add(p);
            }
        }
        return new Snapshot(vs, ps);
    }

    /** The voices and listener poses handed to the mixer. */
    record Snapshot(List<Voice> voices, List<Pose> poses) {
    }

    private static long now() {
        // The field is read once, so a concurrent exportClock call cannot change which clock this
        // call uses.
        LongSupplier c = exportClock;
        return c == null ? System.nanoTime() : c.getAsLong();
    }

    /** Clears what was recorded and records from the given clock from now on. */
    public static synchronized void exportClock(LongSupplier clock) {
        // Clearing first keeps System.nanoTime entries from mixing with times on the export clock.
        clear();
        exportClock = clock;
    }

    /**
     * Mixes the voices recorded from time zero up to {@code seconds} into {@code out}; returns how
     * many voices there were.
     */
    public static int mixExport(double seconds, Path out) throws IOException {
        // Seconds become nanoseconds: 2.5 s is 2_500_000_000. The lock is held only for the
        // snapshot, not while rendering.
        Snapshot snap = snapshot(0, (long) (seconds * 1e9));
        // With no voices no file is written and 0 is returned.
        if (!snap.voices().isEmpty()) {
            AudioMixer.render(snap, 0, seconds, out);
        }
        return snap.voices().size();
    }

    /**
     * Forgetting playing means tick no longer closes sounds that were already running.
     */
    public static synchronized void clear() {
        voices.clear();
        playing.clear();
        poses.clear();
    }
}
