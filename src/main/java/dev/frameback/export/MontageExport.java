package dev.frameback.export;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.edit.EditList;
import dev.frameback.edit.Montage;
import dev.frameback.replay.Clip;
import dev.frameback.replay.ClipReader;
import dev.frameback.screen.EncoderSetupScreen;
import dev.frameback.ui.Island;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Exports a montage as ONE video: every Part renders with its own clip and its own edit to a
 * temp file, the parts are joined in order, and only then compressed.
 */
public final class MontageExport {
  private MontageExport() {}

  private static Montage montage;
  private static int index;
  /** The rendered parts, in order: the concat list for {@link #join}. */
  private static final List<Path> done = new ArrayList<>();
  /** The other temp files this run dropped onto disk: gap clips, text images and the filter
   *  graph. Kept in one list so every failure path removes them. */
  private static final List<Path> extras = new ArrayList<>();
  private static FramebackConfig.SizeTarget size;
  private static Screen returnTo;

  public static boolean active() {
    return montage != null;
  }

  /** "part 2 of 5" for the island, or null when nothing is rendering. */
  static String part() {
    return montage == null
        ? null
        : Component.translatable(
                "frameback.montage.part_of", index + 1, montage.parts.size())
            .getString();
  }

  /** A single 0–100 for the WHOLE run: each part's own percentage mapped onto its slice of the
   *  montage's length, so the bar grows instead of snapping back to zero at every part. */
  static int overall(int partPercent) {
    // Outside a montage run, the part's own percentage is passed through unchanged.
    if (montage == null || montage.parts.isEmpty()) return partPercent;
    double total = montage.length();
    double before = 0;
    for (int i = 0; i < index; i++) before += montage.parts.get(i).length();
    // The index is clamped because the last completion callback raises index to parts.size()
    // before join runs.
    double now = montage.parts.get(Math.min(index, montage.parts.size() - 1)).length()
        * partPercent / 100.0;
    // The max(1.0, …) keeps a zero-length montage from dividing by zero. With parts of 10, 20 and
    // 10 s, 50% of the second part reports 50.
    return (int) Math.min(100, Math.round((before + now) * 100 / Math.max(1.0, total)));
  }

  public static boolean running() {
    return montage != null;
  }

  /** Start a montage export, returning to {@code back} when it ends. */
  public static void start(Montage m, FramebackConfig.SizeTarget target, Screen back) {
    Exports.clearFailure();
    // A second start while one is running, or an empty montage, is ignored. The earlier failure
    // has already been cleared.
    if (montage != null || m.parts.isEmpty()) return;
    // 4 GiB: the temp parts, the joined file and the final one are all on disk at once.
    if (Exports.lowOnSpace(4L * 1024 * 1024 * 1024)) return;
    if (FfmpegEncoder.find() == null) {
      Minecraft.getInstance().gui.setScreen(new EncoderSetupScreen(null, back));
      return;
    }
    montage = m;
    index = 0;
    done.clear();
    size = target;
    returnTo = back;
    next();
  }

  private static void next() {
    if (index >= montage.parts.size()) {
      // All parts rendered: ambience off while the parts are joined.
      dev.frameback.edit.Ambience.current = null;
      join();
      return;
    }
    dev.frameback.edit.Ambience.current = montage.ambience;
    Montage.Part part = montage.parts.get(index);
    Path out = Exports.dir().resolve(".montage-part-" + index + ".mp4");
    try {
      java.nio.file.Files.createDirectories(out.getParent());
      Clip clip = ClipReader.read(part.clipFile());
      EditList edit = part.edit();
      // Every part renders at full quality; the size target only acts on the joined file.
      boolean started = ExportJob.startPart(clip, edit, out, returnTo, ok ->
          Minecraft.getInstance().execute(() -> {
            // This runs on the client thread, so index and done only change there. One part
            // finishing starts the next.
            if (!ok) {
              fail(Component.translatable("frameback.montage.stopped").getString());
              return;
            }
            done.add(out);
            index++;
            next();
          }));
      // Another export is already running in ExportJob.
      if (!started) fail(Component.translatable("frameback.montage.busy").getString());
    } catch (IOException | RuntimeException e) {
      FramebackClient.LOGGER.warn("Frameback: montage part {} failed", index, e);
      // Some exceptions carry no message, so the class's simple name is shown instead.
      fail(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }
  }

  /** A path RELATIVE to {@code exports/} unless the path is not in it. ffmpeg runs in that
   *  directory, and the concat demuxer resolves each entry against the directory of the list
   *  file, which is the same one. */
  private static String rel(Path p) {
    Path dir = Exports.dir().toAbsolutePath().normalize();
    Path abs = p.toAbsolutePath().normalize();
    return abs.startsWith(dir) ? dir.relativize(abs).toString() : abs.toString();
  }

  private static void join() {
    // m is captured here because finish() clears montage before the shrink step still needs the
    // name.
    Montage m = montage;
    Path full = Exports.dir().resolve(safeName(m.name) + ".mp4");
    Island.progress(Component.translatable("frameback.montage.joining"));
    CompletableFuture.runAsync(() -> {
      // The concat list, removed again by cleanup() however the run ends.
      Path list = Exports.dir().resolve(".montage-parts.txt");
      try {
        StringBuilder sb = new StringBuilder();
        for (Path p : done) {
          // Escape single quotes for ffmpeg's quoting.
          sb.append("file '").append(rel(p).replace("'", "'\\''")).append("'\n");
        }
        java.nio.file.Files.writeString(list, sb.toString());

        Path ffmpeg = FfmpegEncoder.find();
        // Quality writes the library copy directly; any other size joins into a full-size
        // temp file that is shrunk afterwards.
        Path joined = size == FramebackConfig.SizeTarget.QUALITY ? full
            : full.resolveSibling(full.getFileName() + ".full.mp4");
        // Gaps become black clips before anything else reads the list, so the join and every
        // overlay are placed in final-video time.
        Montage gapped = withGaps(ffmpeg, m);

        // Gaps, overlays, grading, music and transitions all need a decode-and-re-encode;
        // a montage without any of them joins without one.
        boolean effects = gapped != m || !m.effects.isEmpty() || !m.texts.isEmpty()
            || m.music != null
            || !"none".equals(m.look)
            || m.parts.stream().anyMatch(p -> p.fadeIn > 0 || p.fadeOut > 0)
            || m.gameVolume != 1f
            || (m.ambience != null && m.ambience.recolours())
            || m.parts.stream().limit(Math.max(0, m.parts.size() - 1))
                .anyMatch(p -> MontageFx.xfade(p.transition, p.direction) != null);

        // ffmpeg writes to a fixed temp name, and the file is moved onto joined only after a
        // non-empty result. A failed join therefore never leaves a partial file under the final
        // name. The concat input needs -safe 0 because rel() can return absolute paths.
        Path working = joined.resolveSibling(".montage-joining.mp4");
        // With effects: one filter graph over every part. Without: the concat demuxer and a
        // stream copy, no re-encode.
        List<String> cmd = effects
            ? compose(ffmpeg, gapped, working)
            : List.of(ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
                "-f", "concat", "-safe", "0", "-i", rel(list),
                "-c", "copy", "-movflags", "+faststart", rel(working));
        if (Boolean.getBoolean("frameback.dev"))
          java.nio.file.Files.write(Exports.dir().resolve(".last-montage-cmd.txt"), cmd);
        double seconds = 0;
        for (Montage.Part p : gapped.parts) seconds += Math.max(0, p.max - p.min) / 1000.0 + p.gapBefore / 1000.0;
        Proc.Result r = Proc.run(new ProcessBuilder(cmd).directory(Exports.dir().toFile()),
            Proc.limitFor(seconds), "Joining the montage");
        String err = r.out().strip();
        int e = r.exit();
        if (e != 0 || !java.nio.file.Files.exists(working) || java.nio.file.Files.size(working) == 0) {
          FramebackClient.LOGGER.warn("Frameback: ffmpeg exited {} ({}): {}", e, cmd,
              err);
          java.nio.file.Files.deleteIfExists(working);
          // Exit 9 or 137 means ffmpeg was killed, usually for running out of memory.
          throw new IOException("Couldn't join the parts (ffmpeg exited " + e
              + ((e == 9 || e == 137) ? ", out of memory" : "") + ")");
        }
        java.nio.file.Files.move(working, joined,
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        FramebackClient.LOGGER.info("Frameback: montage done: {}", joined);
        // Success is handled back on the client thread. With a size target, the joined full-size
        // file is the shrink step's input.
        Minecraft.getInstance().execute(() -> {
          Exports.clearFailure();
          finish();
          if (size != FramebackConfig.SizeTarget.QUALITY)
            Compressor.shrink(joined, full.resolveSibling(safeName(m.name) + Exports.suffix(size) + ".mp4"), size, true);
          else {
            Island.show(true, Component.translatable("frameback.montage.done"), full.getFileName().toString());
            Exports.reveal(full);
          }
        });
      } catch (IOException | InterruptedException | RuntimeException e) {
        FramebackClient.LOGGER.warn("Frameback: montage join failed", e);
        Minecraft.getInstance().execute(() -> fail(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
      } finally {
        cleanup(list);
      }
    });
  }

  /**
   * One ffmpeg run for a montage with any effects in it — an xfade/acrossfade chain in place
   * of the concat demuxer. Audio is only carried when every part has it (acrossfade needs a
   * pair); if any part is silent the montage's game audio is left out entirely.
   */
  private static List<String> compose(Path ffmpeg, Montage m, Path out) throws IOException {
    int n = done.size();
    double[] len = new double[n]; boolean audio = true;
    for (int i = 0; i < n; i++) {
      len[i] = Compressor.duration(ffmpeg, done.get(i));
      audio &= Compressor.hasAudio(ffmpeg, done.get(i));
    }
    // Each seam uses the transition of the part before it, at most a third of the shorter
    // neighbour; a seam without an xfade transition gets a short dissolve.
    double[] tr = new double[Math.max(0, n - 1)];
    String[] kind = new String[tr.length];
    for (int i = 0; i < tr.length; i++) {
      Montage.Part part = m.parts.get(i);
      String xf = MontageFx.xfade(part.transition, part.direction);
      kind[i] = xf != null ? xf : "fade";
      // The transition is capped at a third of the shorter neighbour and floored at 50 ms. A 2000
      // ms transition between parts of 4 s and 3 s becomes 1.0 s.
      tr[i] = xf != null
          ? Math.max(0.05, Math.min(part.transitionMs / 1000.0, Math.min(len[i], len[i + 1]) / 3.0))
          : 0.04; // a 40 ms dissolve: enough to bury the seam, short enough to still be a cut
    }
    FramebackConfig cfg = FramebackConfig.get();
    List<String> cmd = new ArrayList<>(List.of(ffmpeg.toString(),
        "-hide_banner", "-loglevel", "error", "-y"));
    // The parts are inputs 0 to n-1 in done order, which the [i:v] and [i:a] labels below depend
    // on.
    for (Path p : done) cmd.addAll(List.of("-i", rel(p)));

    StringBuilder fc = new StringBuilder();
    String v = "[0:v]", a = audio ? "[0:a]" : null;
    double offset = 0;
    for (int i = 1; i < n; i++) {
      // xfade offsets count from the start of the joined output, so each seam's offset is the
      // running sum of the earlier parts' lengths minus their transitions. With parts of 10 s, 8 s
      // and 12 s and 0.5 s transitions, the seams start at 9.5 s and 17.0 s.
      offset += len[i - 1] - tr[i - 1];
      fc.append(v).append('[').append(i).append(":v]xfade=transition=").append(kind[i - 1])
          .append(String.format(Locale.ROOT, ":duration=%.3f:offset=%.3f", tr[i - 1], offset))
          .append("[v").append(i).append("];");
      v = "[v" + i + "]";
      if (audio) {
        fc.append(a).append('[').append(i).append(":a]acrossfade=d=")
            .append(String.format(Locale.ROOT, "%.3f", tr[i - 1])).append("[a").append(i).append("];");
        a = "[a" + i + "]";
      }
    }
    // A single part has no seam to fade; its audio is passed through the graph all the same.
    if (n == 1 && audio) {
      fc.append("[0:a]anull[a0];");
      a = "[a0]";
    }

    // Effects are placed against the FINAL timeline, after gaps and transitions.
    List<MontageFx.Placed> placed = new ArrayList<>();
    for (Montage.Fx fx : m.effects)
      placed.add(new MontageFx.Placed(fx.type, finalTime(m, tr, fx.start), Math.max(0.05, fx.length / 1000.0),
          fx.amount, fx.speed, Montage.rgb(Montage.colorOf(fx))));
    // Part fades are picture effects too, and the soundtrack follows the same ramps so picture
    // and sound fade together.
    List<double[]> soundFades = new ArrayList<>();
    double partAt = 0;
    for (Montage.Part part : m.parts) {
      double L = part.length();
      // Both ends are taken 1 ms inside the part, because an exact end time resolves into the next
      // part and would pick up that part's shift.
      double from = finalTime(m, tr, partAt + 1), to = finalTime(m, tr, partAt + L - 1);
      if (part.fadeIn > 0) {
        double d = Math.min(part.fadeIn, L) / 1000.0;
        placed.add(new MontageFx.Placed("fadein", from, d, 1, 1, 0));
        soundFades.add(new double[] { from, from + d, 1.0 });
      }
      if (part.fadeOut > 0) {
        double d = Math.min(part.fadeOut, L) / 1000.0;
        placed.add(new MontageFx.Placed("fadeout", to - d, d, 1, 1, 0));
        soundFades.add(new double[] { to - d, to, 0.0 });
      }
      partAt += L;
    }
    placed.sort(java.util.Comparator.comparingDouble(MontageFx.Placed::start));

    int w = cfg.exportResolution.width, h = cfg.exportResolution.height;
    // Geometry first, so everything painted afterwards lands on the moved frame.
    List<MontageFx.Placed> moves = placed.stream()
        .filter(p -> p.type().equals("zoom") || p.type().equals("shake") || p.type().equals("zoomin"))
        .toList();
    if (!moves.isEmpty()) {
      fc.append(MontageFx.windowed(moves, v, "[vfx]", 0,
          (pre, ps) -> MontageFx.moves(pre, ps, w, h))).append(';');
      v = "[vfx]";
    }

    int step = 0;
    for (MontageFx.Placed p : placed) {
      String f = MontageFx.overlayFilter(p);
      if (f == null) continue; // handled by the passes below
      fc.append(v).append(f).append("[vo").append(step).append("];");
      v = "[vo" + step++ + "]";
    }
    for (String t : new String[] { "zoomblur", "glint", "rays", "datamix" }) {
      // Windowed effects go into the graph in batches of at most 30 each.
      List<MontageFx.Placed> list = placed.stream()
          .filter(p -> p.type().equals(t)).toList();
      for (int from = 0; from < list.size(); from += 30) {
        // Each batch chains from the previous output. Its label carries the batch's first index,
        // such as [vzoomblur0] and [vzoomblur30], so the labels never collide.
        String o = "[v" + t + from + "]";
        fc.append(MontageFx.windowed(list.subList(from,
                Math.min(list.size(), from + 30)), v, o,
            t.equals("datamix") ? 0.2 : 0,
            (pre, ps) -> switch (t) {
              case "zoomblur" -> MontageFx.zoomBlur(pre, ps, w, h);
              case "datamix" -> MontageFx.datamix(pre, ps, w, h, cfg.exportFps);
              default -> MontageFx.light(pre, ps, t.equals("rays"), w, h);
            })).append(';');
        v = o;
      }
    }
    // One pass for every exposure in the montage.
    String expo = MontageFx.exposure(placed.stream().filter(p -> p.type().equals("exposure")).toList());
    if (expo != null) {
      fc.append(v).append(expo).append("[vexp];"); v = "[vexp]";
    }
    // One pass for every flicker in the montage.
    String flick = MontageFx.flicker(placed.stream().filter(p -> p.type().equals("flicker")).toList());
    if (flick != null) {
      fc.append(v).append(flick).append("[vflk];"); v = "[vflk]";
    }
    // Coloured effects: one colour layer each, overlaid only while the effect runs.
    int layer = 0;
    for (MontageFx.Placed p : placed) {
      if (!Montage.coloured(p.type())) continue;
      fc.append(MontageFx.colorLayer(p, w, h, cfg.exportFps, "[cl" + layer + "]")).append(';');
      // eof_action=pass keeps the main video flowing if the colour layer ends first.
      fc.append(v).append("[cl").append(layer).append(String.format(Locale.ROOT,
              "]overlay=eof_action=pass:enable='between(t,%.3f,%.3f)'[vc%d];",
          p.start(), p.start() + p.length(), layer));
      v = "[vc" + layer++ + "]";
    }
    // Ambience tints and brightens the whole frame, before the text labels are drawn on top.
    Montage.Ambience amb = m.ambience;
    if (amb != null && amb.recolours()) {
      List<String> grade = new ArrayList<>();
      if (amb.tint >= 0 && amb.tintAmount > 0) {
        float k = amb.tintAmount * 0.6f;
        // Each channel's gain moves from 1 toward its tint component, at most 60% of the way. A
        // full-strength pure red tint gives rr=1, gg=0.4, bb=0.4.
        grade.add(String.format(Locale.ROOT, "colorchannelmixer=rr=%.3f:gg=%.3f:bb=%.3f",
            1 - k + k * ((amb.tint >> 16) & 0xff) / 255,
            1 - k + k * ((amb.tint >> 8) & 0xff) / 255,
            1 - k + k * (amb.tint & 0xff) / 255));
      }
      if (amb.brightness != 0) grade.add(String.format(Locale.ROOT, "eq=brightness=%.3f", amb.brightness * 0.3f));
      fc.append(v).append(String.join(",", grade)).append("[vamb];"); v = "[vamb]";
    }

    // The look grades the frame before the text labels are drawn.
    String look = MontageFx.look(m.look);
    if (look != null) {
      fc.append(v).append(look).append("[vlook];"); v = "[vlook]";
    }

    // Text overlays: one PNG per label, shown between its start and end in final-video time.
    int input = n;
    for (int i = 0; i < m.texts.size(); i++) {
      Montage.Text tx = m.texts.get(i);
      if (tx.text == null || tx.text.isBlank()) continue;
      Path png = Exports.dir().resolve(".montage-text-" + i + ".png");
      TextImage.render(tx.text, cfg.exportResolution.height, tx.size, tx.color, png);
      extras.add(png);
      cmd.addAll(List.of("-i", rel(png)));
      double from = finalTime(m, tr, tx.start), to = from + tx.length / 1000.0;
      // x and y are fractions of the frame, and the label is centred on that point.
      fc.append(v).append('[').append(input++).append(String.format(Locale.ROOT,
              ":v]overlay=x=W*%.4f-w/2:y=H*%.4f-h/2:enable='between(t,%.3f,%.3f)'[vt%d];",
          tx.x, tx.y, from, to, i));
      v = "[vt" + i + "]";
    }

    // The music is mixed under the game audio, which may be absent. `start` trims into the song,
    // and the final length clamps it: music longer than the cut is cut.
    double total = 0;
    for (int i = 0; i < n; i++) total += len[i] - (i < tr.length ? tr[i] : 0);
    // This fades the game audio before any music is mixed in, so the music keeps its own fades.
    if (a != null && !soundFades.isEmpty()) {
      StringBuilder vol = new StringBuilder("1");
      for (double[] f : soundFades) {
        String ramp = f[2] == 1
            ? String.format(Locale.ROOT, "(t-%.3f)/%.3f", f[0], f[1] - f[0])
            : String.format(Locale.ROOT, "(%.3f-t)/%.3f", f[1], f[1] - f[0]);
        // The volume is a product of one factor per fade, each factor 1 outside its own window. A
        // fade-in ramps 0 to 1, and a fade-out ramps 1 to 0.
        vol.append(String.format(Locale.ROOT, "*if(between(t,%.3f,%.3f),%s,1)", f[0], f[1], ramp));
      }
      fc.append(a).append("volume=eval=frame:volume='").append(vol).append("'[afd];");
      a = "[afd]";
    }
    if (m.music != null && java.nio.file.Files.exists(Path.of(m.music))) {
      cmd.addAll(List.of("-i", Path.of(m.music).toAbsolutePath().toString()));
      // asetpts restarts the trimmed music at zero, so the afade start times count from the
      // beginning of the video. The music path is absolute because ffmpeg runs inside exports/.
      double start = m.musicStart / 1000.0;
      double fadeIn = m.musicFadeIn / 1000.0, fadeOut = Math.min(total, m.musicFadeOut / 1000.0);
      StringBuilder music = new StringBuilder(String.format(Locale.ROOT,
          "[%d:a]atrim=%.3f:%.3f,asetpts=PTS-STARTPTS,volume=%.2f",
          input++, start, start + total, m.musicVolume));
      if (fadeIn > 0) music.append(String.format(Locale.ROOT, ",afade=t=in:st=0:d=%.3f", fadeIn));
      if (fadeOut > 0) music.append(String.format(Locale.ROOT, ",afade=t=out:st=%.3f:d=%.3f",
          Math.max(0, total - fadeOut), fadeOut));
      music.append("[am];");
      if (a != null) {
        fc.append(a).append(String.format(Locale.ROOT, "volume=%.2f[ag];", m.gameVolume))
            .append(music)
            // duration=first: the mix ends with the game audio, not with the music.
            .append("[ag][am]amix=inputs=2:duration=first:normalize=0[amix];");
        a = "[amix]";
      } else {
        fc.append(music);
        a = "[am]";
      }
    } else if (a != null && m.gameVolume != 1f) {
      fc.append(a).append(String.format(Locale.ROOT, "volume=%.2f[ag];", m.gameVolume));
      a = "[ag]";
    }
    // This gives the video chain one fixed label to map, whichever passes ran.
    fc.append(v).append("null[vout]");

    Path graph = out.resolveSibling(".montage-graph.txt");
    java.nio.file.Files.writeString(graph, fc.toString());
    extras.add(graph);
    // ffmpeg 7 reads an option's value from a file when the option name is prefixed with "/".
    // Older builds need -filter_complex_script instead.
    cmd.addAll(List.of(FfmpegEncoder.majorVersion(ffmpeg) >= 7 ? "-/filter_complex" : "-filter_complex_script", rel(graph),
        "-map", "[vout]"));
    if (a != null) cmd.addAll(List.of("-map", a, "-c:a", "aac", "-b:a", "192k"));
    // Bitrate from the export resolution and frame rate; the size target is applied afterwards.
    String encoder = FfmpegEncoder.bestEncoder(ffmpeg, FramebackConfig.Codec.H264);
    // The width is cast to long before multiplying, so large resolutions can't overflow int. At
    // 1920x1080 and 60 fps this gives 18,662,400 b/s.
    long bitrate = (long) ((long) cfg.exportResolution.width * cfg.exportResolution.height
        * cfg.exportFps * 0.15);
    cmd.addAll(List.of("-c:v", encoder, "-b:v", Long.toString(bitrate),
        "-maxrate", Long.toString(bitrate), "-bufsize", Long.toString(bitrate * 2),
        "-pix_fmt", "yuv420p"));
    if (encoder.startsWith("lib")) cmd.addAll(List.of("-preset", "veryfast"));
    cmd.addAll(List.of("-movflags", "+faststart", rel(out)));
    return cmd;
  }

  /**
   * A part with a gap before it gets a still black clip ahead of itself — a clip like any
   * other, so the join, the grade and every overlay see it without knowing gaps exist.
   * Returns {@code m} untouched when there are none, which the caller compares against.
   */
  private static Montage withGaps(Path ffmpeg, Montage m)
      throws IOException, InterruptedException {
    if (m.parts.stream().noneMatch(p -> p.gapBefore > 0)) return m;
    FramebackConfig cfg = FramebackConfig.get();
    Montage out = m.copy();
    out.parts = new ArrayList<>();
    List<Path> files = new ArrayList<>();
    for (int i = 0; i < m.parts.size(); i++) {
      Montage.Part p = m.parts.get(i);
      if (p.gapBefore > 0) {
        double secs = p.gapBefore / 1000.0;
        Path black = Exports.dir().resolve(".montage-gap-" + i + ".mp4");
        // A silent audio track too, so every input to the graph carries audio.
        ProcessBuilder gapCmd = new ProcessBuilder(ffmpeg.toString(),
            "-hide_banner", "-loglevel", "error", "-y",
            "-f", "lavfi",
            "-i", String.format(Locale.ROOT, "color=c=black:s=%dx%d:r=%d:d=%.3f",
                cfg.exportResolution.width, cfg.exportResolution.height, cfg.exportFps, secs),
            "-f", "lavfi", "-i", "anullsrc=r=48000:cl=stereo",
            "-t", String.format(Locale.ROOT, "%.3f", secs),
            "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
            black.toString());
        // anullsrc never ends, so the -t above is what cuts both streams to the gap's length.
        if (Proc.run(gapCmd, Proc.limitFor(secs), "Making a gap").exit() != 0)
          throw new IOException("Couldn't make a gap");
        extras.add(black); files.add(black);
        Montage.Part gap = new Montage.Part();
        gap.min = 0; gap.max = p.gapBefore;
        gap.rows.add(new double[] { 0, p.gapBefore, 1 });
        out.parts.add(gap);
      }
      // done still holds the ungapped parts at this point, so index i is the part's own render.
      files.add(done.get(i));
      Montage.Part np = p.copy(); np.gapBefore = 0;
      out.parts.add(np);
    }
    // From here on, done holds gap clips and parts interleaved in the same order as out.parts.
    // compose relies on that, because it counts its inputs from done.
    done.clear(); done.addAll(files);
    return out;
  }

  /**
   * A montage time in milliseconds as seconds on the FINISHED video: every transition before
   * it overlaps two parts and pulls it earlier by its length.
   */
  private static double finalTime(Montage m, double[] tr, double ms) {
    double t = ms / 1000.0, at = 0, shift = 0;
    for (int i = 0; i < m.parts.size(); i++) {
      double L = m.parts.get(i).length() / 1000.0;
      // A time past the end of the montage stays in the last part instead of running off the end.
      // A time inside part i is pulled earlier by the transitions of every seam before it. With
      // parts of 10 s and 8 s and a 0.5 s seam, 12000 ms maps to 11.5 s.
      if (t < at + L || i == m.parts.size() - 1) break;
      at += L;
      if (i < tr.length) shift += tr[i];
    }
    return Math.max(0, t - shift);
  }

  /** Free the parts, stop the export, and say what happened. */
  private static void fail(String why) {
    Exports.rememberFailure(why);
    cleanup(null);
    finish();
    Island.show(false, Component.translatable("frameback.montage.failed"), why);
  }

  private static void finish() {
    // Ambience off, and back to the screen the export was started from.
    dev.frameback.edit.Ambience.current = null;
    Screen back = returnTo;
    montage = null;
    Minecraft.getInstance().gui.setScreen(back);
  }

  /**
   * This is reached from the join's worker thread and from the client thread, hence synchronized.
   */
  private static synchronized void cleanup(Path list) {
    // Debugging switch: keep every temp file for inspection.
    if (Boolean.getBoolean("frameback.dev.keepParts")) return;
    try {
      for (Path p : done) java.nio.file.Files.deleteIfExists(p);
      for (Path p : extras) java.nio.file.Files.deleteIfExists(p);
      extras.clear();
      if (list != null) java.nio.file.Files.deleteIfExists(list);
    } catch (IOException ignored) {
    }
    // Drop the list of parts as well as the files, so the next export starts from scratch.
    done.clear();
  }

  static String safeName(String name) {
    // Characters not allowed in file names are dropped, so "a/b:c" becomes "abc". A name left
    // empty becomes "Montage".
    String s = name.replaceAll("[\\\\/:*?\"<>|]", "").trim();
    return s.isEmpty() ? "Montage" : s;
  }
}
