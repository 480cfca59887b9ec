package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API class of this name, which no package registry serves. It holds only
 * the member that the game calls.
 */
public final class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
