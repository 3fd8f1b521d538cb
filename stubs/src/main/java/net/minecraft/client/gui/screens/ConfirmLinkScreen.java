// Stand-in for the host (Minecraft): asks whether to open a web link.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;
    private final boolean trusted;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.literal("Open this link?"), Component.literal(url),
                Component.literal("Open"), Component.literal("Cancel"));
        this.url = url;
        this.trusted = trusted;
    }
}
