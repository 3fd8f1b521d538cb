package dev.frameback.ui;

import net.minecraft.resources.Identifier;

/**
 * The icons of the icon atlases, one cell per icon in declaration order.
 */
public enum Icon {
    /**
     * Declaration order is the atlas column in both atlases; inserting or reordering entries
     * changes which cell each icon draws.
     */
    PLAY, RECORD, STAR, CLAPPERBOARD, SETTINGS, CLOSE, SHARE, DOWNLOAD,
    FOLDER, MORE, PENCIL, TRASH, CHECK, STOP, FILM, SCISSORS,
    UNDO, REDO, PAUSE, MAGNET, ZOOM_IN, ZOOM_OUT, FIT, FLAG,
    HELP, SPARKLES, PALETTE, WAND, SKIP_BACK, SKIP_FORWARD, GAUGE, PLUS,
    MUSIC, PANEL_LEFT, PANEL_RIGHT, ARROW_LEFT, CHEVRON_DOWN, TYPE, BLEND, SUN,
    GRIP, RESET, RIPPLE, COPY, SNAIL, LAYOUT;

    /**
     * The large atlas is therefore 64 × (number of icons) texels wide.
     */
    static final int SIZE = 64; // texels per icon in the large atlas
    static final int SMALL = 16; // texels per icon in the small atlas
    static final Identifier ATLAS = Identifier.fromNamespaceAndPath("frameback", "textures/gui/icons.png");
    static final Identifier SMALL_ATLAS = Identifier.fromNamespaceAndPath("frameback", "textures/gui/icons_small.png");
}
