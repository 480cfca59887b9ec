/*
 * Models one roaming figure confined to a rectangular area of a horizontally wrapping world, with
 * positions in fixed point. Its stats come from a 12-byte table row and its images from resource
 * keys derived from its id. Each update runs a state machine: state 1 walks toward a random point
 * on the area's edge, state 2 steers at a movable sprite inside the area while alertTimer lasts,
 * and state 0 stands still for stateTimer. A periodic roll, driven by the distance to a given
 * point and how far it moved, can switch to state 2. Moves are vetoed when they would collide with
 * neighbours in GameWorld.sprites or leave the area.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements Entity
{
    // 12 bytes of stats per sprite id
    private static final byte[] table = ResourceLoader.load(65575);
    public int spriteId;
    /**
     * Pixels, compared with approxDistance results in update; zero or less gives no threat at all.
     */
    private int reach;
    private int power;
    private int accuracy;
    private int walkSpeed;
    private int runSpeed;
    private int stamina;
    /**
     * Table byte times 5; only read outside this class.
     */
    public int reloadTime;
    private int flipInterval;
    public boolean active;
    // world positions are fixed point with 10 fractional bits
    public int worldX;
    public int worldY;
    /**
     * Candidate position computed each update; it is copied into worldX/worldY only when no veto
     * (blocked, left area, retarget, charging) applies.
     */
    private int nextX;
    private int nextY;
    private int frameWidth;
    private int frameHeight;
    /**
     * Fixed-point units per 64 units of elapsed time: a step moves vel * elapsed >> 6.
     */
    private int velX;
    private int velY;
    /**
     * Counts down from 1000 between threat rolls, only outside states 0 and 2.
     */
    private int thinkTimer;
    /**
     * Time left in state 2, loaded from stamina by setState(2).
     */
    private int alertTimer;
    /**
     * Point passed in at the previous roll, used to measure how far it has moved since.
     */
    private int lastPointX;
    private int lastPointY;
    private int flipTimer;
    public int kills;
    public int frameIndex;
    /**
     * World width in pixels; x positions wrap modulo this.
     */
    private int worldWidth;
    /**
     * Freezes the position while set and makes isOverlappingSprite return true.
     */
    public boolean charging;
    private boolean engaged;
    /**
     * Pixel x of the current target, or -1 for none; setState clears it.
     */
    private int targetCol;
    private int targetRow;
    private int targetW;
    private int targetH;
    /**
     * Only animated sprites can enter state 2.
     */
    private boolean animated;
    private boolean flipPhase;
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    /**
     * Pixel point on the area's edge the velocity was aimed at.
     */
    private int goalCol;
    private int goalRow;
    /**
     * -1 until spawn, 0 stands still, 1 heads for the goal, 2 steers at a target.
     */
    public int state;
    private int prevState;
    private int stateTimer;
    private int frameCount;
    /**
     * Used as this sprite's index in GameWorld.sprites; isBlockedAt scans outward from it.
     */
    public int slot;
    /**
     * Set by pickNewGoal after spawn so the current update discards its already computed candidate
     * position; cleared at the end of each move step.
     */
    private boolean retarget;
    
    /**
     * Order matters: loadStats sets frameCount, which drawFrame reads to measure the frame, and the
     * area must be stored before spawn places the sprite in it.
     */
    public Sprite(final int spriteId, final int n, final int areaX, final int areaY, final int areaW, final int areaH, final int worldWidth, final int n2) {
        this.flipPhase = false;
        this.spriteId = spriteId;
        this.worldWidth = worldWidth;
        this.active = false;
        // State starts at -1 so that spawn's setState(1) reaches pickNewGoal while state is still
        // -1, and retarget is not set.
        this.prevState = (this.state = -1);
        this.loadStats(this.spriteId);
        this.drawFrame(null, 0, 0, 0, false);
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaW = areaW;
        this.areaH = areaH;
        this.spawn();
    }
    
    private void loadStats(final int id) {
        if (Sprite.table[id * 12] > 0) {
            this.animated = true;
        }
        else {
            this.animated = false;
        }
        // E.g. byte 10 gives a reach of 120 pixels.
        this.reach = Sprite.table[id * 12 + 1] * 12;
        // Power and accuracy are read unsigned (0 to 255); reach, speeds and stamina use the
        // signed byte.
        this.power = (Sprite.table[id * 12 + 2] & 0xFF);
        this.accuracy = (Sprite.table[id * 12 + 3] & 0xFF);
        // Speeds are a percentage of 12288 fixed-point units (12 pixels): byte 50 gives 6144, i.e.
        // 6 pixels per 64 units of elapsed time.
        this.walkSpeed = Sprite.table[id * 12 + 4] * 12288 / 100;
        this.runSpeed = Sprite.table[id * 12 + 5] * 12288 / 100;
        // Becomes alertTimer on entering state 2, so byte 3 lasts 3000 units of elapsed time.
        this.stamina = Sprite.table[id * 12 + 6] * 1000;
        this.reloadTime = (Sprite.table[id * 12 + 9] & 0xFF) * 5;
        this.flipInterval = (Sprite.table[id * 12 + 10] & 0xFF) * 10;
        int set;
        // Same id-to-set mapping and key formula as drawFrame, e.g. id 18 uses set 9 and id 17 set
        // 8; the two must stay in step.
        if (id >= 18) {
            set = id - 9;
        }
        else {
            set = id >> 1;
        }
        this.frameCount = SpongeBob.countFrames((set << 1) + 131113);
    }
    
    public final int getFrameWidth() {
        return this.frameWidth;
    }
    
    public final int getFrameHeight() {
        return this.frameHeight;
    }
    
    public final int getY() {
        return this.worldY >> 10;
    }
    
    public final int getX() {
        return this.worldX >> 10;
    }
    
    public final void setSlot(final int slot) {
        this.slot = slot;
    }
    
    /**
     * Fixed-point y of the frame's vertical centre, since frames are drawn anchored at their
     * bottom on worldY; e.g. worldY 51200 (50 px) with height 20 gives 40960 (40 px).
     */
    public final int getFootY() {
        return this.worldY - (this.frameHeight >> 1 << 10);
    }
    
    /**
     * Tests this sprite's centre strictly inside the rectangle; points on an edge count as
     * outside.
     */
    private boolean containsPoint(final int left, final int top, final int width, final int height) {
        final int x = this.getX();
        final int midY = this.getFootY() >> 10;
        return x > left && x < left + width && midY > top && midY < top + height;
    }
    
    /**
     * Checks this sprite's centre against the frame box of each listed sprite whose row is at or
     * below this one; the index list ends at its first -1.
     */
    public final boolean isOverlappingSprite() {
        if (GameWorld.sprites == null || GameWorld.spriteIndices == null) {
            return false;
        }
        if (this.charging) {
            return true;
        }
        final int x = this.getX();
        final int midY = this.getFootY() >> 10;
        for (int i = 0; i < GameWorld.spriteIndices.length && GameWorld.spriteIndices[i] != -1; ++i) {
            if (this.getY() <= GameWorld.sprites[GameWorld.spriteIndices[i]].getY()) {
                final int frameWidth = GameWorld.sprites[GameWorld.spriteIndices[i]].getFrameWidth();
                final int frameHeight = GameWorld.sprites[GameWorld.spriteIndices[i]].getFrameHeight();
                final int left = GameWorld.sprites[GameWorld.spriteIndices[i]].getX() - (frameWidth >> 1);
                final int top = GameWorld.sprites[GameWorld.spriteIndices[i]].getY() - frameHeight;
                if (x > left && x < left + frameWidth && midY > top && midY < top + frameHeight) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public final void paint(final Graphics graphics, final int viewX, final int viewY, final int posX, final int posY, final int frameCode, final int n5, final int offsetX, final int offsetY) {
        int x = posX >> 10;
        // the world wraps horizontally
        if (viewX + GameMIDlet.screenWidth - this.worldWidth > x - (this.frameWidth >> 1)) {
            x += this.worldWidth;
        }
        if (viewX + this.worldWidth < x + (this.frameWidth >> 1)) {
            x -= this.worldWidth;
        }
        final int screenX = x - viewX;
        final int screenY = (posY >> 10) - viewY;
        final int drawX = screenX + offsetX;
        final int drawY = screenY + offsetY;
        final int left = drawX - this.frameWidth >> 1;
        final int top = drawY - this.frameHeight >> 1;
        if (left + this.frameWidth <= 0 || left >= GameMIDlet.screenWidth || top + this.frameHeight <= 0 || top >= GameMIDlet.screenHeight) {
            return;
        }
        // The codes match render's frameIndex: 4 draws frame 0 mirrored, 0 and 9 draw it
        // unmirrored, any other code draws nothing.
        switch (frameCode) {
            case 0: {
                this.drawFrame(graphics, drawX, drawY, 0, false);
                return;
            }
            case 4: {
                this.drawFrame(graphics, drawX, drawY, 0, true);
                return;
            }
            case 9: {
                this.drawFrame(graphics, drawX, drawY, 0, false);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * With a null Graphics this only measures the frame; otherwise it draws the given frame. For
     * ids below 18 the low bit picks the alternate set.
     */
    private void drawFrame(final Graphics graphics, final int x, final int y, final int frame, final boolean mirrored) {
        int set = this.spriteId;
        int altSet = 0;
        if (set >= 18) {
            set -= 9;
        }
        else {
            altSet = set & 1;
            set >>= 1;
        }
        // frames are 1111 keys apart, the alternate set 69096 further
        final int key = (set << 1) + 131113;
        SpongeBob.loadResource(key);
        if (graphics == null) {
            // More than 3 frames take the width from frame 0 but the height from frame 1.
            if (this.frameCount > 3) {
                final Image image = (Image)SpongeBob.loadResource(key + 1111 + 69096 * altSet);
                this.frameWidth = ((Image)SpongeBob.loadResource(key + 69096 * altSet)).getWidth();
                this.frameHeight = image.getHeight();
                return;
            }
            final Image image = (Image)SpongeBob.loadResource(key + 69096 * altSet);
            this.frameWidth = image.getWidth();
            this.frameHeight = image.getHeight();
            return;
        }
        // The x offset is mirrored to the right edge, e.g. x 100, width 30, offset 5 puts the left
        // edge at 65 instead of 105.
        if (mirrored) {
            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            final Image image = (Image)SpongeBob.loadResource(key + 1111 * frame + 69096 * altSet);
            // The int array stored OFFSET_KEYS past an image's key holds that frame's x offset in
            // element 0.
            final int[] offsets = (int[])SpongeBob.loadResource(key + 1111 * frame + 69096 * altSet + SpongeBob.OFFSET_KEYS);
            directGraphics.drawImage(image, x - (image.getWidth() + offsets[0]), y, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            return;
        }
        graphics.drawImage((Image)SpongeBob.loadResource(key + 1111 * frame + 69096 * altSet),
                x + ((int[])SpongeBob.loadResource(key + 1111 * frame + 69096 * altSet + SpongeBob.OFFSET_KEYS))[0], y, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    public final boolean isStatic() {
        return false;
    }
    
    public final boolean isMovable() {
        return true;
    }
    
    /**
     * True when moving to fixed-point (toX, toY) would bring this sprite within one pixel
     * horizontally of a movable sprite between its current row and the new row. State 2 is never
     * blocked.
     */
    private boolean isBlockedAt(final int toX, final int toY) {
        if (GameWorld.sprites == null) {
            return false;
        }
        if (this.state == 2) {
            return false;
        }
        final int halfWidth = this.frameWidth >> 1;
        final int y = this.getY();
        final int newX = toX >> 10;
        final int newY = toY >> 10;
        // Walks one index at a time each way from slot. A side keeps the walk going while its
        // neighbour is not movable or lies in the row band the move crosses; the loop ends when
        // neither side did so.
        int below = this.slot;
        int above = this.slot;
        boolean searching;
        // walk outwards from this sprite's slot in both directions
        do {
            searching = false;
            --above;
            ++below;
            if (above > -1) {
                if (GameWorld.sprites[above].isMovable()) {
                    final int otherX = GameWorld.sprites[above].getX();
                    final int otherY = GameWorld.sprites[above].getY();
                    final int otherHalf = GameWorld.sprites[above].getFrameWidth() >> 1;
                    // Row band for lower indices: rows from newY - 1 up to y - 1, e.g. y 50 and
                    // newY 45 cover rows 44 to 49.
                    if (y - 1 >= otherY && newY - 1 <= otherY) {
                        searching = true;
                        // Frames count as touching with one pixel of margin, e.g. newX 100 with
                        // half width 10 against another at 115 with half width 4: 111 >= 111, so
                        // the move is blocked.
                        if (newX + halfWidth + 1 >= otherX - otherHalf && newX - halfWidth - 1 <= otherX + otherHalf) {
                            return true;
                        }
                    }
                }
                else {
                    searching = true;
                }
            }
            if (below < GameWorld.sprites.length) {
                if (GameWorld.sprites[below].isMovable()) {
                    final int otherX = GameWorld.sprites[below].getX();
                    final int otherY = GameWorld.sprites[below].getY();
                    final int otherHalf = GameWorld.sprites[below].getFrameWidth() >> 1;
                    // Mirror of the band above for higher indices: rows from y + 1 down to newY +
                    // 1.
                    if (y + 1 <= otherY && newY + 1 >= otherY) {
                        searching = true;
                        if (newX + halfWidth + 1 >= otherX - otherHalf && newX - halfWidth - 1 <= otherX + otherHalf) {
                            return true;
                        }
                    }
                }
                else {
                    searching = true;
                }
            }
            if (above <= -1 && below >= GameWorld.sprites.length) {
                return false;
            }
        } while (searching);
        return false;
    }
    
    private void pickNewGoal() {
        final int side = SpongeBob.randomBetween(0, 4);
        final int right = this.areaX + this.areaW;
        final int bottom = this.areaY + this.areaH;
        // Side 0 is the top edge, kept 5 pixels from the corners unless the area is narrower than
        // 10 pixels; sides 1 and 2 are the bottom and left edges, and any other value the right
        // edge.
        if (side == 0) {
            int inset = 5;
            if (5 > this.areaW >> 1) {
                inset = 0;
            }
            this.goalCol = SpongeBob.randomBetween(this.areaX + inset, right - inset + 1);
            this.goalRow = this.areaY;
        }
        else if (side == 1) {
            this.goalCol = SpongeBob.randomBetween(this.areaX, right + 1);
            this.goalRow = this.areaY + this.areaH;
        }
        else if (side == 2) {
            this.goalCol = this.areaX;
            this.goalRow = SpongeBob.randomBetween(this.areaY, bottom + 1);
        }
        else {
            this.goalCol = this.areaX + this.areaW;
            this.goalRow = SpongeBob.randomBetween(this.areaY, bottom + 1);
        }
        // Velocity becomes the whole fixed-point offset to the goal; update's speed clamp then
        // shrinks it to the speed limit while keeping its direction.
        this.velX = (this.goalCol << 10) - this.worldX;
        this.velY = (this.goalRow << 10) - this.worldY;
        if (this.state != -1) {
            this.retarget = true;
        }
    }
    
    public final void startAttack() {
        if (!this.animated) {
            return;
        }
        // Entering from state 0 or from state 2 itself is refused, so a running alertTimer is not
        // reloaded.
        if (this.state != 2 && this.state != 0) {
            this.setState(2);
        }
    }
    
    public final void render(final Graphics graphics, final int viewX, final int viewY, final boolean b) {
        if (!this.active) {
            return;
        }
        // Frame code 4 when moving right, 9 while in state 0 (overriding it), otherwise 0.
        int frameIndex = 0;
        if (this.velX > 0) {
            frameIndex = 4;
        }
        if (this.state == 0) {
            frameIndex = 9;
        }
        this.frameIndex = frameIndex;
        this.paint(graphics, viewX, viewY, this.worldX, this.worldY, frameIndex, 0, 0, 0);
    }
    
    public final boolean isInsideArea() {
        // Tests the candidate position, not the current one, so it is only meaningful after update
        // fills nextX/nextY; edges count as outside.
        final int x = this.nextX >> 10;
        final int y;
        return (y = this.nextY >> 10) > this.areaY && y < this.areaY + this.areaH && x > this.areaX && x < this.areaX + this.areaW;
    }
    
    public final void setState(final int newState) {
        // Every transition resets the timers, target and flags; stateTimer only counts down in
        // state 0.
        this.prevState = this.state;
        this.stateTimer = 3000;
        this.thinkTimer = 1000;
        this.alertTimer = 0;
        this.charging = false;
        this.engaged = false;
        this.targetCol = -1;
        this.retarget = false;
        switch (newState) {
            case 2: {
                this.alertTimer = this.stamina;
                break;
            }
            case 1: {
                // Going from state 0 to state 1 clears kills.
                if (this.prevState == 0) {
                    this.kills = 0;
                }
                this.pickNewGoal();
                break;
            }
        }
        // State is assigned last, so pickNewGoal and the kills check still see the previous state.
        this.state = newState;
    }
    
    public final void update(final int elapsed, final int viewX, final int viewY, final int pointX, final int pointY) {
        if (!this.active || this.state == -1) {
            return;
        }
        // While alertTimer lasts, a target is sought if none is held, then steered at; once it
        // runs out, the else branch below drops to state 1.
        if (this.state == 2 && this.alertTimer > 0) {
            this.alertTimer -= elapsed;
            // Sought only while targetCol is negative, so a found target is kept until setState
            // clears it.
            if (this.targetCol < 0 && GameWorld.spriteIndices != null && GameWorld.sprites != null && GameWorld.enemies != null) {
                final int x = this.getX();
                final int y = this.getY();
                int nearest = 100000;
                // At most five candidates per side are kept; later ones are ignored.
                final int[] below = new int[5];
                final int[] above = new int[5];
                for (int i = 0; i < below.length; ++i) {
                    below[i] = -1;
                    above[i] = -1;
                }
                int belowCount = 0;
                int aboveCount = 0;
                // collect sprites inside the area, those further down first
                for (int i = 0; i < GameWorld.spriteIndices.length && GameWorld.spriteIndices[i] != -1; ++i) {
                    if (GameWorld.sprites[GameWorld.spriteIndices[i]].isMovable()) {
                        final int sprX = GameWorld.sprites[GameWorld.spriteIndices[i]].getX();
                        final int sprY = GameWorld.sprites[GameWorld.spriteIndices[i]].getY();
                        final int sprW = GameWorld.sprites[GameWorld.spriteIndices[i]].getFrameWidth();
                        final int sprLeft;
                        // A candidate's whole frame width must lie strictly inside the area
                        // horizontally and its row strictly inside vertically.
                        if ((sprLeft = sprX - (sprW >> 1)) > this.areaX && sprLeft + sprW < this.areaX + this.areaW && sprY > this.areaY && sprY < this.areaY + this.areaH) {
                            // Rows greater than this sprite's go to below; equal and smaller rows
                            // go to above.
                            if (sprY > this.getY()) {
                                if (belowCount < below.length) {
                                    below[belowCount] = GameWorld.spriteIndices[i];
                                    ++belowCount;
                                }
                            }
                            else if (aboveCount < above.length) {
                                above[aboveCount] = GameWorld.spriteIndices[i];
                                ++aboveCount;
                            }
                        }
                    }
                }
                for (int j = 0; j < below.length && below[j] != -1; ++j) {
                    final int preyX = GameWorld.sprites[below[j]].getX();
                    final int preyY = GameWorld.sprites[below[j]].getY();
                    final int preyW = GameWorld.sprites[below[j]].getFrameWidth();
                    final int preyH = GameWorld.sprites[below[j]].getFrameHeight();
                    int relX;
                    // Takes the short way round the wrap: world 1000, x 950, candidate at 30 gives
                    // -920, which becomes 30 - (950 - 1000) = 80.
                    if ((relX = preyX - x) < -(this.worldWidth >> 1)) {
                        relX = preyX - (x - this.worldWidth);
                    }
                    else if (relX > this.worldWidth >> 1) {
                        relX = preyX - (x + this.worldWidth);
                    }
                    int dist;
                    if ((dist = SpongeBob.approxDistance(relX, preyY - y)) < nearest) {
                        // A candidate is skipped when any enemies entry with another spriteId is
                        // in state 2 with that candidate's row as its targetRow.
                        boolean targetFree = true;
                        for (int k = 0; k < GameWorld.enemies.length; ++k) {
                            if (GameWorld.enemies[k].spriteId != this.spriteId && GameWorld.enemies[k].state == 2 && GameWorld.enemies[k].targetRow == preyY) {
                                targetFree = false;
                            }
                        }
                        if (targetFree) {
                            this.targetCol = preyX;
                            this.targetRow = preyY;
                            this.targetW = preyW;
                            this.targetH = preyH;
                            nearest = dist;
                        }
                    }
                }
                // Rows in above are considered only when no candidate in below qualified.
                if (this.targetCol < 0) {
                    for (int l = 0; l < above.length && above[l] != -1; ++l) {
                        final int preyX = GameWorld.sprites[above[l]].getX();
                        final int preyY = GameWorld.sprites[above[l]].getY();
                        final int preyW = GameWorld.sprites[above[l]].getFrameWidth();
                        final int preyH = GameWorld.sprites[above[l]].getFrameHeight();
                        int relX;
                        if ((relX = preyX - x) < -(this.worldWidth >> 1)) {
                            relX = preyX - (x - this.worldWidth);
                        }
                        else if (relX > this.worldWidth >> 1) {
                            relX = preyX - (x + this.worldWidth);
                        }
                        int dist;
                        if ((dist = SpongeBob.approxDistance(relX, preyY - y)) < nearest) {
                            boolean targetFree = true;
                            for (int k = 0; k < GameWorld.enemies.length; ++k) {
                                if (GameWorld.enemies[k].spriteId != this.spriteId && GameWorld.enemies[k].state == 2 && GameWorld.enemies[k].targetRow == preyY) {
                                    targetFree = false;
                                }
                            }
                            if (targetFree) {
                                this.targetCol = preyX;
                                this.targetRow = preyY;
                                this.targetW = preyW;
                                this.targetH = preyH;
                                nearest = dist;
                            }
                        }
                    }
                }
            }
            // The pixel offset to the target is added 50 times to the fixed-point velocity each
            // update, e.g. 10 pixels to the right adds 500, and the run-speed clamp below caps the
            // total.
            if (this.targetCol >= 0) {
                final int x = this.getX();
                final int y = this.getY();
                int relX;
                if ((relX = this.targetCol - x) < -(this.worldWidth >> 1)) {
                    relX = this.targetCol - (x - this.worldWidth);
                }
                else if (relX > this.worldWidth >> 1) {
                    relX = this.targetCol - (x + this.worldWidth);
                }
                final int relY = this.targetRow - y;
                // Engaged once this sprite's centre enters the target's frame box, which is
                // centred on targetCol and ends at targetRow.
                if (!this.engaged && this.containsPoint(this.targetCol - (this.targetW >> 1), this.targetRow - this.targetH, this.targetW, this.targetH)) {
                    this.engaged = true;
                }
                // Once engaged, being above the target's row sets charging, which stops position
                // updates below.
                if (this.engaged && y < this.targetRow) {
                    this.charging = true;
                }
                this.velX += 50 * relX;
                this.velY += 50 * relY;
            }
        }
        else if (this.state == 2) {
            this.setState(1);
        }
        if (this.state != 2 && this.state != 0) {
            this.thinkTimer -= elapsed;
        }
        if (this.thinkTimer < 0 && this.state != 0 && this.state != 2) {
            final int pointFixedX = pointX << 10;
            int dx;
            // dx is fixed point, so half a world width is worldWidth << 9; the wrap keeps dx the
            // short way round.
            if (this.worldX - pointFixedX < -(this.worldWidth << 9)) {
                dx = this.worldX - (pointFixedX - (this.worldWidth << 10));
            }
            else if (this.worldX - pointFixedX > this.worldWidth << 9) {
                dx = this.worldX - (pointFixedX + (this.worldWidth << 10));
            }
            else {
                dx = this.worldX - pointFixedX;
            }
            final int dy = (this.getFootY() >> 10) - pointY;
            int threat;
            // Linear falloff within reach, e.g. reach 120, power 200, distance 30: (90 * 100 /
            // 120) * 200 / 100 = 150.
            if ((threat = SpongeBob.approxDistance(dx >> 10, dy)) < this.reach) {
                threat = (this.reach - threat) * 100 / this.reach * this.power / 100;
            }
            else {
                threat = 0;
            }
            // Same wrap for how far the point moved since the previous roll, in pixels.
            int movedX;
            if ((movedX = pointX - this.lastPointX) < -(this.worldWidth >> 1)) {
                movedX = pointX - (this.lastPointX - this.worldWidth);
            }
            else if (movedX > this.worldWidth >> 1) {
                movedX = pointX - (this.lastPointX + this.worldWidth);
            }
            final int movedY = pointY - this.lastPointY;
            final int moved = SpongeBob.approxDistance(movedX, movedY);
            // Reference distance for the time since the last roll, e.g. thinkTimer -16 gives 60 *
            // 1016 >> 10 = 59 on each axis.
            final int expected = SpongeBob.approxDistance(60 * (1000 - this.thinkTimer) >> 10, 60 * (1000 - this.thinkTimer) >> 10);
            // E.g. moved 42 against an expected 84 gives 50; accuracy 200 raises it to 100, and
            // threat 150 then makes chance 150, which every roll passes.
            final int movedPercent = moved * 100 / expected;
            final int weighted = movedPercent * this.accuracy / 100;
            final int chance = threat * weighted / 100;
            // chance is in percent.
            if (Math.abs(GameWorld.random.nextInt()) % 100 < chance && !this.isOverlappingSprite()) {
                this.startAttack();
            }
            // Point and timer are reset only when a roll happens, so moved spans the whole
            // interval since the previous roll.
            this.lastPointX = pointX;
            this.lastPointY = pointY;
            this.thinkTimer = 1000;
        }
        if (this.state != 0) {
            final int speed = SpongeBob.approxDistance(this.velX, this.velY);
            int speedLimit = this.walkSpeed;
            if (this.alertTimer > 0 && this.state == 2) {
                speedLimit = this.runSpeed;
            }
            if (speed > speedLimit) {
                // Scale in 1/1024ths, e.g. speed 8192 over limit 6144 gives 768, cutting both
                // components to three quarters.
                final int scale = (speedLimit << 10) / speed;
                this.velX = this.velX * scale >> 10;
                this.velY = this.velY * scale >> 10;
            }
        }
        if (this.state == 0) {
            // When stateTimer runs out, a pause that followed state 2 returns to 2 and any other
            // returns to 1.
            if (this.stateTimer > 0) {
                this.stateTimer -= elapsed;
            }
            else if (this.prevState == 2) {
                this.setState(2);
            }
            else {
                this.setState(1);
            }
        }
        else {
            boolean leftArea = false;
            boolean blocked = false;
            if (this.state != 2) {
                if (this.flipPhase) {
                    // elapsed * vel >> 6 is the main step; half of it goes sideways, and
                    // flipPhase alternates the side so the path weaves. E.g. velX 1024, velY 0,
                    // elapsed 64 moves one pixel in x and half a pixel in y.
                    this.nextX = this.worldX + (this.velX * elapsed >> 6) + (this.velY * elapsed >> 7);
                    this.nextY = this.worldY + (this.velY * elapsed >> 6) + (this.velX * elapsed >> 7);
                }
                else {
                    this.nextX = this.worldX + (this.velX * elapsed >> 6) - (this.velY * elapsed >> 7);
                    this.nextY = this.worldY + (this.velY * elapsed >> 6) - (this.velX * elapsed >> 7);
                }
            }
            else {
                // State 2 moves straight, without the sideways weave.
                this.nextX = this.worldX + (this.velX * elapsed >> 6);
                this.nextY = this.worldY + (this.velY * elapsed >> 6);
            }
            // A blocked move is never committed this update; the code only decides between
            // bouncing and a new goal.
            if (this.isBlockedAt(this.nextX, this.nextY)) {
                blocked = true;
                // Away from the area's top and bottom rows, a mostly horizontal move flips velY
                // and retries straight, picking a new goal if still blocked; other cases pick a
                // new goal at once.
                if (this.getY() >= this.areaY + 1 && this.getY() <= this.areaY + this.areaH - 1) {
                    // Mostly horizontal means |velX| at least three eighths of |velY|, e.g. velY
                    // 800 needs |velX| of 300 or more.
                    if (Math.abs(this.velX) >= (Math.abs(this.velY) >> 2) + (Math.abs(this.velY) >> 3)) {
                        this.velY = -this.velY;
                        // The retried position is not committed either, but isInsideArea below
                        // tests it.
                        this.nextX = this.worldX + (this.velX * elapsed >> 6);
                        this.nextY = this.worldY + (this.velY * elapsed >> 6);
                        if (this.isBlockedAt(this.nextX, this.nextY)) {
                            this.pickNewGoal();
                        }
                    }
                    else {
                        this.pickNewGoal();
                    }
                }
                else {
                    this.pickNewGoal();
                }
            }
            // Leaving the area: state 2 picks a new goal and stays in 2; otherwise a roll above 25
            // restarts state 1 and any other value pauses in state 0.
            if (!this.isInsideArea()) {
                leftArea = true;
                final int roll = SpongeBob.randomBetween(0, 101);
                if (this.state == 2) {
                    this.pickNewGoal();
                }
                else if (roll > 25) {
                    this.setState(1);
                }
                else {
                    this.setState(0);
                }
            }
            // The move is committed only if no veto applied; retarget is cleared right after, so
            // it vetoes just one update.
            if (!this.retarget && !blocked && !leftArea && !this.charging) {
                this.worldX = this.nextX;
                this.worldY = this.nextY;
            }
            this.retarget = false;
            // A single add or subtract wraps x only while each step is smaller than the world
            // width.
            if (this.worldX < 0) {
                this.worldX += this.worldWidth << 10;
            }
            else if (this.worldX >= this.worldWidth << 10) {
                this.worldX -= this.worldWidth << 10;
            }
        }
        // flipPhase toggles every flipInterval, except that a sprite in state 0 keeps its phase;
        // the timer reloads either way.
        this.flipTimer -= elapsed;
        if (this.flipTimer < 0) {
            if (this.state != 0) {
                if (this.flipPhase) {
                    this.flipPhase = false;
                }
                else {
                    this.flipPhase = true;
                }
            }
            this.flipTimer = this.flipInterval;
        }
    }
    
    private void spawn() {
        this.active = true;
        // Starts at a random point at least 2 pixels inside the area, then setState(1) aims it at
        // its first goal.
        this.worldX = SpongeBob.randomBetween(this.areaX + 2, this.areaX + this.areaW - 2) << 10;
        this.worldY = SpongeBob.randomBetween(this.areaY + 2, this.areaY + this.areaH - 2) << 10;
        this.setState(1);
        this.retarget = false;
        if (this.worldX < 0) {
            this.worldX += this.worldWidth << 10;
        }
        else if (this.worldX >= this.worldWidth << 10) {
            this.worldX -= this.worldWidth << 10;
        }
        // Advances the shared random sequence by one value.
        GameWorld.random.nextInt();
        this.thinkTimer = 1000;
        this.alertTimer = 0;
        // A zero flipTimer makes the first update with positive elapsed toggle flipPhase.
        this.flipTimer = 0;
    }
    
    public final int getTileRow() {
        // Same pixel row as getY.
        return this.getY();
    }
}
