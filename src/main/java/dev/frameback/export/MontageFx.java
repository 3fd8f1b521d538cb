package dev.frameback.export;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

/** Pure montage-effect logic: the FFmpeg filter chains the placed effects compile to, the
 * windowed split/concat builder, looks and transition names. */
final class MontageFx {

    /** One effect instance placed on the timeline: when it starts, how long and how hard it runs,
     * its speed, and its colour. Pure data, no FFmpeg. */
    record Placed(String type, double start, double length, double amount, double speed, int rgb) {}

    /** At most this many effects are summed into one filter expression; more are spread over
     * further filter chains. */
    private static final int PER_STEP = 30;

    /** One [shape] term per effect joined with '+', filling {s} start, {e} end, {l} length,
     * {a} amount and {v} speed. "0" when there are no effects. */
    private static String sum(List<Placed> effects, String shape) {
        StringBuilder sb = new StringBuilder();
        for (Placed e : effects) {
            if (!sb.isEmpty()) sb.append('+');
            // Locale.ROOT keeps '.' as the decimal separator in FFmpeg expressions. Each
            // placeholder becomes a positional argument, so a shape may use any of them any number
            // of times or not at all.
            sb.append(String.format(Locale.ROOT, shape
                            .replace("{s}", "%1$.3f")
                            .replace("{e}", "%2$.3f")
                            .replace("{l}", "%3$.3f")
                            .replace("{a}", "%4$.3f")
                            .replace("{v}", "%5$.3f"),
                    e.start, e.start + e.length, e.length, e.amount, e.speed));
        }
        // The "0" keeps expressions built around the sum, such as "(a+b+c)", well formed when a
        // list is empty.
        return sb.isEmpty() ? "0" : sb.toString();
    }

    /** Camera effects — zoom pulse, shake, zoom-in push — as `scale`+`crop` pairs that keep the
     * output size constant, plus a `rotate` for shakes. Effects are handled in batches of
     * [PER_STEP], one chain per batch. Null when there are none. */
    static String effectFilters(List<Placed> effects, int outW, int outH) {
        List<String> f = new ArrayList<>();
        for (int from = 0; from < effects.size(); from += PER_STEP) {
            // An effect of any other type in a batch matches none of the three lists below.
            List<Placed> batch = effects.subList(from, Math.min(effects.size(), from + PER_STEP));
            List<Placed> zooms = batch.stream().filter(e -> e.type.equals("zoom")).toList();
            List<Placed> shakes = batch.stream().filter(e -> e.type.equals("shake")).toList();
            List<Placed> zoomins = batch.stream().filter(e -> e.type.equals("zoomin")).toList();
            if (zooms.isEmpty() && shakes.isEmpty() && zoomins.isEmpty()) continue;
            // Exponential decay from each effect's start, faster with speed, cut off at its end.
            String decay = "exp(-max(0,t-{s})*4*{v}/{l})*between(t,{s},{e})";
            // Shakes add a small zoom too, so the crop below has margin to pan into. A zoom of
            // amount 1 at its own start gives z = 0.12.
            String z = "(" + sum(zooms, "0.12*{a}*" + decay)
                    + "+" + sum(shakes, "0.05*{a}*between(t,{s},{e})")
                    + "+" + sum(zoomins, "0.15*{a}*(t-{s})/{l}*between(t,{s},{e})") + ")";
            String nx = sum(shakes, "sin(t*73*{v})*" + decay);
            String ny = sum(shakes, "cos(t*91*{v})*" + decay);
            // Scale up by the summed zoom, then crop back to the output size, panned by the shake.
            f.add("scale=w='trunc(" + outW + "*(1+" + z + ")/2)*2':h='trunc(" + outH + "*(1+" + z + ")/2)*2':eval=frame");
            // The shake offset is clamped to ±1 and scaled by 0.8, so x stays between 0.1 and 0.9
            // of the spare width and the crop never leaves the scaled frame. With no shakes nx and
            // ny are "0" and the crop is centred.
            f.add("crop=" + outW + ":" + outH
                    + ":x='(iw-ow)/2*(1+0.8*max(-1,min(1," + nx + ")))'"
                    + ":y='(ih-oh)/2*(1+0.8*max(-1,min(1," + ny + ")))'");
            if (!shakes.isEmpty())
                f.add("rotate=a='" + sum(shakes, "0.02*{a}*sin(t*41*{v})*" + decay) + "':fillcolor=black");
        }
        return f.isEmpty() ? null : String.join(",", f);
    }

    /** Exposure bursts: each effect peaks at its start and decays over its length. Null when empty. */
    static String exposure(List<Placed> effects) {
        // With speed 1 the burst has fallen to exp(-3.5), about 3% of its peak, by the effect's
        // end.
        return exposure(effects, "{a}*exp(-max(0,t-{s})*3.5*{v}/{l})*between(t,{s},{e})");
    }

    /** Flicker: an oscillating exposure burst that fades over each effect's length. Null when empty. */
    static String flicker(List<Placed> effects) {
        return exposure(effects, "{a}*abs(sin((t-{s})*38*{v}))*exp(-max(0,t-{s})*2.5/{l})*between(t,{s},{e})");
    }

    /** Time-varying `eq` driven by the summed [shape] terms (capped at 1): brightness, contrast and
     * gamma rise while saturation falls. One `eq` per batch of [PER_STEP]; null when empty. */
    // `eval=frame` re-evaluates every eq option per frame.
    private static String exposure(List<Placed> effects, String shape) {
        List<String> f = new ArrayList<>();
        for (int from = 0; from < effects.size(); from += PER_STEP) {
            List<Placed> batch = effects.subList(from, Math.min(effects.size(), from + PER_STEP));
            // The cap keeps overlapping effects from going past full strength: at k = 1 brightness
            // is +0.42, contrast 1.3, saturation 0.65 and gamma 1.25.
            String k = "min(1," + sum(batch, shape) + ")";
            f.add("eq=brightness='0.42*" + k + "':contrast='1+0.3*" + k + "'"
                    + ":saturation='1-0.35*" + k + "':gamma='1+0.25*" + k + "'"
                    + ":eval=frame");
        }
        return f.isEmpty() ? null : String.join(",", f);
    }

    private static double strongest(List<Placed> effects) {
        // An empty list counts as strength 1.
        return effects.stream().mapToDouble(e -> e.amount).max().orElse(1);
    }

    /** Opacity falloff for the three thirds of each effect's window. */
    private static final float[] FADE = {1.0f, 0.55f, 0.22f};

    /** Splits [in] into pieces around clusters of overlapping effects, runs [fx] on each cluster's
     * piece (starting [lead] seconds early), trims the lead off again, and concatenates all pieces
     * into [out]. */
    static String windowed(List<Placed> effects, String in, String out, double lead,
                           BiFunction<String, List<Placed>, String> fx) {
        // The output label minus anything outside [a-z0-9] (e.g. "[v1]" gives "v1") prefixes every
        // internal pad label, so several windowed graphs can share one filtergraph as long as
        // their output labels differ.
        String id = out.replaceAll("[^a-z0-9]", "");
        List<List<Placed>> clusters = new ArrayList<>();
        for (Placed e : effects.stream()
                .sorted(Comparator.comparingDouble(e -> e.start)).toList()) {
            List<Placed> last = clusters.isEmpty() ? null : clusters.get(clusters.size() - 1);
            // An effect joins the last cluster when its start minus lead reaches that cluster's
            // latest end. Otherwise a new cluster begins more than lead after every earlier end,
            // so its early start still falls after the previous piece.
            if (last != null && e.start - lead <= last.stream()
                    .mapToDouble(x -> x.start + x.length).max().orElse(0))
                last.add(e);
            else clusters.add(new ArrayList<>(List.of(e)));
        }
        List<String> segs = new ArrayList<>();
        double done = 0;
        for (int i = 0; i < clusters.size(); i++) {
            List<Placed> cluster = clusters.get(i);
            // Clusters are built from the start-sorted list, so the first member starts earliest.
            double start = cluster.get(0).start;
            double end = cluster.stream().mapToDouble(x -> x.start + x.length).max().orElse(start);
            // Gaps of a millisecond or less get no trim of their own.
            if (start - done > 0.001)
                segs.add(String.format(Locale.ROOT, "[src]trim=start=%.3f:end=%.3f[cut]", done, start));
            String pre = id + "_" + i;
            // The input starts lead seconds early (never before 0) so fx gets warm-up frames. trim
            // keeps source timestamps, so fx must keep them too for the trim back to start..end to
            // line up. fx reads [pre in] and writes [pre out].
            segs.add(String.format(Locale.ROOT, "[src]trim=start=%.3f:end=%.3f[%sin];%s;[%sout]trim=start=%.3f:end=%.3f[cut]",
                    Math.max(0, start - lead), end, pre, fx.apply(pre, cluster), pre, start, end));
            done = end;
        }
        // The tail from the last cluster's end is always added, so n is at least 1. With no
        // effects this gives split=1 and concat=n=1.
        segs.add(String.format(Locale.ROOT, "[src]trim=start=%.3f[cut]", done));
        int n = segs.size();
        StringBuilder g = new StringBuilder(in).append("split=").append(n);
        for (int i = 0; i < n; i++) g.append("[").append(id).append("s").append(i).append("]");
        g.append(';');
        for (int i = 0; i < n; i++)
            g.append(segs.get(i).replace("[src]", "[" + id + "s" + i + "]").replace("[cut]", "[" + id + "t" + i + "]"))
                    .append(";[").append(id).append("t").append(i)
                    .append("]setpts=PTS-STARTPTS,setsar=1,format=yuv420p[").append(id).append("c").append(i).append("];");
        for (int i = 0; i < n; i++) g.append("[").append(id).append("c").append(i).append("]");
        g.append("concat=n=").append(n).append(":v=1:a=0").append(out);
        return g.toString();
    }

    /** Terms marking third k of each effect's window (each effect's own length split in three). */
    private static String thirds(List<Placed> ps, int k) {
        StringBuilder sb = new StringBuilder();
        for (Placed p : ps) {
            if (!sb.isEmpty()) sb.append('+');
            // Start 2, length 3 and k 1 give between(t,3.000,4.000). Terms of overlapping effects
            // may sum above 1, which enable still reads as on.
            sb.append(String.format(Locale.ROOT, "between(t,%.3f,%.3f)",
                    p.start + p.length * k / 3.0, p.start + p.length * (k + 1) / 3.0));
        }
        return sb.toString();
    }

    /** Camera effects for one [windowed] piece; passes the piece through when there are none. */
    static String moves(String pre, List<Placed> ps, int outW, int outH) {
        String f = effectFilters(ps, outW, outH);
        // "null" passes the piece through unchanged so the [pre in] and [pre out] labels still
        // connect.
        return "[" + pre + "in]" + (f == null ? "null" : f) + "[" + pre + "out]";
    }

    /** Zoom blur: an enlarged copy of the piece is blended over it, strongest in the first third
     * of each effect and fading through the other two. */
    static String zoomBlur(String pre, List<Placed> p, int outW, int outH) {
        double a = Math.min(1.2, strongest(p));
        // outW 1920 gives round(1075.2)*2 = 2150. scale's -2 keeps the aspect with an even height
        // before the centred crop back to outW×outH.
        int zw = (int) Math.round(outW * 1.12 / 2.0) * 2;
        StringBuilder g = new StringBuilder(String.format(Locale.ROOT,
                "[%sin]split[%sa][%sb];[%sb]scale=%d:-2,crop=%d:%d,split=3[%sz0][%sz1][%sz2];",
                pre, pre, pre, pre, zw, outW, outH, pre, pre, pre));
        String cur = "[" + pre + "a]";
        for (int k = 0; k < 3; k++) {
            String next = k == 2 ? "[" + pre + "out]" : "[" + pre + "s" + k + "]";
            // Three blends in series, each on only during its third. At a = 1 the opacities are
            // 0.55, 0.3025 and 0.121, at most 0.66 under the 1.2 cap.
            g.append(String.format(Locale.ROOT, "%s[%sz%d]blend=all_mode=normal:all_opacity=%.3f:enable='%s'%s",
                    cur, pre, k, 0.55 * a * FADE[k], thirds(p, k), next));
            if (k < 2) g.append(';');
            cur = next;
        }
        return g.toString();
    }

    /** Datamosh-style mix: a lagging, smeared copy of the piece shows through a blocky random
     * mask painted at 24×14 and scaled up with `neighbor`; stronger effects open more blocks. */
    static String datamix(String pre, List<Placed> ps, int outW, int outH, int fps) {
        // Needs a non-empty list whose first effect starts earliest, as windowed's clusters are.
        double start = ps.get(0).start;
        double length = ps.stream().mapToDouble(p -> p.start + p.length).max().orElse(start) - start;
        // A mask cell opens where its pseudo-random value exceeds a. Amount 1 gives 0.68; amount 0
        // gives 1 and opens none; the 0.3 floor is reached near amount 2.2.
        double a = Math.max(0.3, 1.0 - 0.32 * strongest(ps));
        // tpad delays the copy by 8 cloned frames and lagfun smears it. The mask pattern changes
        // every 4 frames, runs half a second past the effects and is shifted to begin 0.2 s before
        // the first (not before 0). maskedmerge takes the lagging copy where the mask is white.
        return String.format(Locale.ROOT, "[%sin]split[%sa][%sb];[%sb]tpad=start=8:start_mode=clone,lagfun=decay=0.9[%so];"
                        + "color=c=black:s=24x14:r=%d:d=%.3f,format=gray,"
                        + "geq=lum='255*gt(mod(abs(sin(X*12.9898+Y*78.233+floor(N/4)*3.17)*43758.5),1),%.3f)',"
                        + "scale=%d:%d:flags=neighbor,setpts=PTS+%.3f/TB[%sm];[%sa][%so][%sm]maskedmerge[%sout]",
                pre, pre, pre, pre, pre, fps, length + 0.5,
                a, outW, outH, Math.max(0, start - 0.2), pre, pre, pre, pre, pre);
    }

    /** Light: a brightpassed copy spread as rays (two enlarged copies averaged and blurred) or as a
     * horizontal streak, added over the source across the thirds of each effect. */
    static String light(String pre, List<Placed> p, boolean rays, int outW, int outH) {
        double a = Math.min(1.5, strongest(p));
        // Rays blur with sigma outH/60, at least 2 (18 at 1080). The streak is a horizontal box
        // outW/20 wide, at least 8 (96 at 1920).
        String spread = rays
                ? String.format(Locale.ROOT, "split[%s1][%s2];[%s1]scale=%d:-2,crop=%d:%d[%sx];[%s2]scale=%d:-2,crop=%d:%d[%sy];[%sx][%sy]blend=all_mode=average,gblur=sigma=%d",
                        pre, pre, pre,
                        (int) Math.round(outW * 1.15 / 2.0) * 2, outW, outH, pre, pre,
                        (int) Math.round(outW * 1.35 / 2.0) * 2, outW, outH, pre, pre, pre,
                        Math.max(2, outH / 60))
                : String.format(Locale.ROOT, "avgblur=sizeX=%d:sizeY=1", Math.max(8, outW / 20));
        // gbrp lets curves and blend work on RGB planes. The curve zeroes everything below 0.55
        // (0.6 for streaks), leaving only highlights; the piece returns to yuv420p at the end.
        StringBuilder g = new StringBuilder(String.format(Locale.ROOT, "[%sin]format=gbrp,split[%sa][%sb];[%sb]curves=all='0/0 %s/0 1/1',%s,"
                + "split=3[%sl0][%sl1][%sl2];", pre, pre, pre, pre, rays ? "0.55" : "0.6",
                spread, pre, pre, pre));
        String cur = "[" + pre + "a]";
        for (int k = 0; k < 3; k++) {
            String next = "[" + pre + "s" + k + "]";
            // At a = 1.5 the opacities 1.35, 0.7425 and 0.297 become 1, 0.7425 and 0.297 after the
            // cap.
            g.append(String.format(Locale.ROOT, "%s[%sl%d]blend=all_mode=addition:all_opacity=%.3f:enable='%s'%s;",
                    cur, pre, k, Math.min(1.0, 0.9 * a * FADE[k]), thirds(p, k), next));
            cur = next;
        }
        g.append(cur).append("format=yuv420p[").append(pre).append("out]");
        return g.toString();
    }

    /** One full-frame colour layer: a colour source with a fade envelope per kind, shifted to the
     * effect's start and labelled [out]. */
    static String colorLayer(Placed p, int outW, int outH, int fps, String out) {
        double l = p.length;
        double a = Math.max(0, Math.min(1, p.amount));
        // fade with alpha=1 fades only the alpha channel, which needs the rgba format set before
        // it. flash and fadein start opaque and fade out over the whole length; fadeout fades in.
        String fades = switch (p.type) {
            case "flash", "fadein" ->
                String.format(Locale.ROOT, "fade=t=out:st=0:d=%.3f:alpha=1", l);
            case "fadeout" ->
                String.format(Locale.ROOT, "fade=t=in:st=0:d=%.3f:alpha=1", l);
            // Anything else fades in over the first half and out over the second.
            default ->
                String.format(Locale.ROOT, "fade=t=in:st=0:d=%.3f:alpha=1,fade=t=out:st=%.3f:d=%.3f:alpha=1", l / 2, l / 2, l / 2);
        };
        // The colour keeps only its low 24 bits, zero-padded to six hex digits. The source runs
        // 0.05 s past the length and is shifted to the effect's start.
        return String.format(Locale.ROOT, "color=c=0x%06X@%.3f:s=%dx%d:r=%d:d=%.3f,format=rgba,%s,setpts=PTS+%.3f/TB%s",
                p.rgb & 0xFFFFFF, a, outW, outH, fps, l + 0.05, fades, p.start, out);
    }

    /** Video-domain overlay effects as one filter element enabled inside their window, or null
     * for effect types without such a form. */
    static String overlayFilter(Placed p) {
        String on = String.format(Locale.ROOT, "enable='between(t,%.3f,%.3f)'", p.start, p.start + p.length);
        double a = Math.max(0.05, p.amount);
        return switch (p.type) {
            case "blur" ->
                String.format(Locale.ROOT, "boxblur=luma_radius=%d:luma_power=1:%s", Math.max(1, Math.round(a * 10)), on);
            case "vignette" ->
                String.format(Locale.ROOT, "vignette=angle=%.3f:%s", Math.min(Math.PI / 2, 0.2 * Math.PI * a * 1.4), on);
            case "glow" ->
                String.format(Locale.ROOT, "eq=brightness=%.3f:gamma=%.3f:contrast=0.88:saturation=%.3f:%s",
                        0.1 * a, 1 + 0.15 * a, 1 + 0.3 * a, on);
            case "dim" ->
                String.format(Locale.ROOT, "eq=brightness=%.3f:saturation=%.3f:%s",
                        -0.1 * a, Math.max(0, 1 - 0.45 * a), on);
            case "rgbsplit" -> {
                int px = Math.max(2, (int) Math.round(8 * a));
                // a = 1 gives 8 px horizontally and 8/3 = 2 px vertically (integer division), red
                // and blue moving opposite ways.
                yield String.format(Locale.ROOT, "rgbashift=rh=-%d:bh=%d:rv=%d:bv=-%d:%s", px, px, px / 3, px / 3, on);
            }
            case "fisheye" ->
                String.format(Locale.ROOT, "lenscorrection=k1=%.3f:k2=%.3f:%s", -0.28 * a, -0.05 * a, on);
            case "vhs" ->
                String.format(Locale.ROOT, "noise=alls=%d:allf=t:%s,rgbashift=rh=3:bh=-3:%s,eq=saturation=%.3f:contrast=1.1:%s",
                        Math.round(14 * a), on, on, Math.max(0.2, 1 - 0.35 * a), on);
            case "bars" -> {
                double h = Math.min(0.4, 0.12 * a);
                yield String.format(Locale.ROOT,
                        "drawbox=x=0:y=0:w=iw:h=ih*%.3f:color=black:t=fill:%s,drawbox=x=0:y=ih*%.3f:w=iw:h=ih*%.3f+2:color=black:t=fill:%s",
                        h, on, 1 - h, h, on);
            }
            default -> null;
        };
    }

    /** Saved look name → its colour-grade filter chain; null for "none" or unknown looks. */
    static String look(String look) {
        // A null name is mapped first, since switching on a null String throws
        // NullPointerException.
        return switch (look == null ? "none" : look) {
            case "vivid"     -> "eq=saturation=1.35:contrast=1.06";
            case "cinematic" -> "eq=contrast=1.12:saturation=0.85,colorbalance=rs=-0.04:bs=0.05:rh=0.05:bh=-0.04";
            case "dark"      -> "eq=contrast=1.18:brightness=-0.05:saturation=0.55,vignette=angle=0.6";
            case "neon"      -> "colorbalance=rs=0.22:gs=-0.12:bs=0.2:rm=0.12:bm=0.1,eq=saturation=1.3:contrast=1.08";
            case "warm"      -> "colorbalance=rm=0.08:gm=0.02:bm=-0.08";
            case "cold"      -> "colorbalance=rm=-0.06:bm=0.08";
            case "bw"        -> "hue=s=0";
            default          -> null;
        };
    }

    /** Maps a stored transition name (+ slide/wipe direction) to FFmpeg's xfade transition id, or
     * null for "cut" and unknown names. */
    static String xfade(String transition, String direction) {
        String dir = direction != null ? direction : "left";
        return switch (transition != null ? transition : "cut") {
            case "fade"   -> "fade";
            case "flash"  -> "fadewhite";
            case "black"  -> "fadeblack";
            case "zoom"   -> "zoomin";
            // The direction is appended verbatim, so the default gives "slideleft"; other values
            // must match xfade's own suffixes.
            case "slide"  -> "slide" + dir;
            case "wipe"   -> "wipe" + dir;
            case "circle" -> "circleopen";
            case "pixel"  -> "pixelize";
            default -> null;
        };
    }

}
