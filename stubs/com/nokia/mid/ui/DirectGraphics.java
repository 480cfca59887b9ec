package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's UI API type of this name, which no package registry serves. It holds only
 * the members that the game calls and hands the drawing on to MIDP 2.0's Graphics.drawRegion.
 */
public final class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    private final Graphics graphics;

    DirectGraphics(final Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the image at x, y by anchor, mirrored left to right when manipulation is
     * FLIP_HORIZONTAL and plainly when it is 0.
     */
    public void drawImage(final Image image, final int x, final int y, final int anchor, final int manipulation) {
        final int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
