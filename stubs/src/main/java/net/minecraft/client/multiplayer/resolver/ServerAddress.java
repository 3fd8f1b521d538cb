// Stand-in for the host (Minecraft): a server address parsed from "host[:port]".
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    private static final int DEFAULT_PORT = 25565;

    /** Parses "host", "host:port" or "[ipv6]:port"; an unreadable port becomes the default. */
    public static ServerAddress parseString(String text) {
        String s = text == null ? "" : text.trim();
        String host = s;
        int port = DEFAULT_PORT;
        int colon = s.lastIndexOf(':');
        boolean bracketed = s.startsWith("[");
        if (colon > 0 && (bracketed ? colon > s.indexOf(']') : s.indexOf(':') == colon)) {
            host = s.substring(0, colon);
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                port = DEFAULT_PORT;
            }
        }
        if (bracketed && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return new ServerAddress(host, port);
    }
}
