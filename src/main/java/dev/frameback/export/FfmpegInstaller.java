package dev.frameback.export;

import dev.frameback.FramebackClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Fetches and installs FFmpeg for the machine Frameback is running on.
 *
 * <p>The zip is SHA-256 verified before anything is unpacked into place. A download that doesn't
 * match is discarded, not installed.</p>
 */
public final class FfmpegInstaller {
    /** A downloadable build: its addresses in order, the expected hash and size, and where ffmpeg sits in the zip. */
    public record Build(List<String> urls, String sha256, long size, String exeSuffix){}

    private FfmpegInstaller(){}

    /**
     * The right build, or {@code null} if we don't have one for this platform (Windows-on-ARM,
     * Linux, macOS older than 12).
     */
    public static Build forThisPlatform(){
        String os = System.getProperty("os.name","").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch","").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm64");

        // Try the publisher first, then a mirror of it.
        if(os.contains("win") && !arm)
            return new Build(List.of(
                    "https://github.com/GyanD/codexffmpeg/releases/download/" + FfmpegInstaller.VERSION
                            + "/ffmpeg-" + FfmpegInstaller.VERSION + "-essentials_build.zip",
                    "https://www.gyan.dev/ffmpeg/builds/packages/ffmpeg-" + FfmpegInstaller.VERSION
                            + "-essentials_build.zip"),
                "60f467265b1e312373dbcd92200c2618a74850f98d3d078e94296bb3fa2047ba",
                114_768_076L, "/bin/ffmpeg.exe");
        if(oldMac()) return null;   // these builds don't run on older macOS
        if(os.contains("mac") && arm) return new Build(
                List.of("https://ffmpeg.martin-riedl.de/download/macos/arm64/1789931890_9.0.2/ffmpeg.zip"),
                "c8ed4c4e6978a03c485edbfe4e0a5dc2380f8a30bba5150531b31b094492d924", 28_395_699L, "ffmpeg");
        if(os.contains("mac")) return new Build(
                List.of("https://ffmpeg.martin-riedl.de/download/macos/amd64/1789931006_9.0.2/ffmpeg.zip"),
                "7c6b4125b191cbf773832dc51f424cf2b6bb7da43007d1e066f95909e47cacd4", 33_816_391L, "ffmpeg");
        return null;
    }

    /** macOS before 12: the builds exist but won't run, and a download we can prove is broken is worse than none. */
    public static boolean oldMac(){
        if(!System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("mac")) return false;
        String v = System.getProperty("os.version","");
        try{
            String[] parts = v.split("\\.");
            // Only the major part counts. A blank or non-numeric version throws and ends up as
            // false.
            int major = Integer.parseInt(parts[0]);
            // macOS 11 reports 11.x, macOS 12 reports 12.x, and so on.
            return major < 12;
        }catch(RuntimeException e){ return false; }   // unknown: assume it's fine and let it try
    }

    // The FFmpeg version that gets installed. The hashes above are sums of the download, not
    // secrets: their job is catching a mirror serving the wrong file.
    public static final String VERSION = "9.0.2";

    /** Where the install lives. Below the game directory, so a new instance downloads its own. */
    static Path installDir(){
        // Versioned directory: changing VERSION makes installed() return null until the new build
        // is downloaded.
        return FabricLoader.getInstance().getGameDir().resolve("frameback").resolve("ffmpeg").resolve(VERSION);
    }

    /** The installed binary, or {@code null} if this install hasn't done its own download. */
    public static Path installed(){
        boolean windows = System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("win");
        Path exe = installDir().resolve(windows ? "ffmpeg.exe" : "ffmpeg");
        // Only checks that the file exists; the hash is checked at download time.
        return Files.isRegularFile(exe) ? exe : null;
    }

    /**
     * Download, verify, and unpack. Blocks; call from a worker thread. Throws rather than leaving a
     * half-installed directory behind.
     *
     * @param progress fraction downloaded, 0..1, called occasionally
     */
    public static Path install(Build build, DoubleConsumer progress) throws IOException, InterruptedException {
        Path dir = installDir();
        Files.createDirectories(dir);
        Path zip = dir.resolve("download.zip.part");

        // HTTP/1.1, 20 s to connect and 10 minutes per request. NORMAL redirects don't follow
        // https to http.
        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(20)).build();
        // Mirrors, tried in order rather than raced: the file is streamed to disk and hashed anyway,
        // so the next address is only tried when the previous one failed.
        HttpResponse<InputStream> res = null;
        IOException lastError = null;
        List<String> urls = build.urls();
        String devMirrors = System.getProperty("frameback.dev.mirrors", "");
        // Test switch: "bad-first" puts an extra address ahead of the real ones and "all-bad"
        // leaves only that one, to exercise the fallback and error paths.
        if(devMirrors.equals("bad-first")) urls = new ArrayList<>(urls){{ add(0, "https://10.255.255.1/ffmpeg.zip"); }};
        if(devMirrors.equals("all-bad"))   urls = List.of("https://10.255.255.1/ffmpeg.zip");
        for(String url : urls){
            try{
                HttpResponse<InputStream> r = http.send(
                        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(10)).build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                // A non-200 reply is closed to release the connection, counts as a failure, and
                // the next address is tried.
                if(r.statusCode() != 200){ r.body().close(); lastError = new IOException("HTTP " + r.statusCode()); continue; }
                res = r;
                break;
            }catch(IOException e){
                FramebackClient.LOGGER.warn("Frameback: couldn't download the encoder from {}", url, e);
                lastError = e;
            }
        }
        // Only the last failure is thrown; the exceptions before it were logged.
        if(res == null) throw (lastError != null ? lastError : new IOException("No download address"));
        MessageDigest sha;
        try{ sha = MessageDigest.getInstance("SHA-256"); }catch(NoSuchAlgorithmException e){ throw new IOException(e); }
        // Without a Content-Length header the build's expected size is used as the total.
        long total = res.headers().firstValueAsLong("content-length").orElse(build.size());
        long read = 0;
        try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(zip)){
            byte[] buf = new byte[65536]; int n;
            while((n = in.read(buf)) > 0){
                out.write(buf,0,n); sha.update(buf,0,n);
                // Capped at 0.99; 1.0 is only reported once ffmpeg is unpacked. max(1, total)
                // guards a zero length.
                read += n; progress.accept(Math.min(0.99, (double)read / Math.max(1, total)));
            }
        }

        String actual = HexFormat.of().formatHex(sha.digest());
        // The hash is compared ignoring case. On a mismatch the partial zip is deleted, so nothing
        // unverified is ever unpacked.
        if(!actual.equalsIgnoreCase(build.sha256())){
            Files.deleteIfExists(zip);
            throw new IOException("Downloaded encoder failed verification; nothing was installed.");
        }

        // Pull the single ffmpeg out, rather than unpacking the publisher's structure into our own.
        boolean windows = build.exeSuffix().endsWith(".exe");
        Path exe = dir.resolve(windows ? "ffmpeg.exe" : "ffmpeg");
        try(ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))){
            ZipEntry e; boolean found = false;
            while((e = in.getNextEntry()) != null){
                String name = e.getName().replace('\\','/');
                if(e.isDirectory()) continue;
                // The first non-directory entry ending in exeSuffix is taken. Names are normalised
                // to forward slashes first, so Windows-style entries match too.
                if(name.equals(build.exeSuffix()) || name.endsWith(build.exeSuffix())){
                    Path tmp = dir.resolve(exe.getFileName() + ".part");
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                    // Written beside the target and then moved, so installed() never sees a
                    // half-written ffmpeg.
                    Files.move(tmp, exe, StandardCopyOption.REPLACE_EXISTING);
                    found = true; break;
                }
            }
            if(!found) throw new IOException("The encoder download didn't contain ffmpeg.");
        }finally{
            // The zip is removed whether or not extraction succeeded.
            Files.deleteIfExists(zip);
        }
        // ZipInputStream carries no permission bits, so the executable bit is set here.
        exe.toFile().setExecutable(true);
        progress.accept(1.0);
        return exe;
    }
}
