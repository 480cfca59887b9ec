import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Entity that moves inside the rectangle areaX, areaY, areaW, areaH on a world that wraps every
 * worldWidth pixels. State -1 is inert, 0 holds still until stateTimer runs out, 1 walks towards a
 * goal on the area edge, 2 runs at a sprite inside the area while alertTimer lasts.
 */
public final class Sprite implements Entity
{
    // 12 bytes of stats per sprite id
    private static final byte[] table = ResourceLoader.load(65575);
    public int spriteId;
    private int stride;
    private int power;
    private int accuracy;
    private int walkSpeed;
    private int runSpeed;
    private int stamina;
    public int reloadTime;
    private int flipInterval;
    public boolean active;
    // world positions are fixed point with 10 fractional bits
    public int worldX;
    public int worldY;
    private int nextX;
    private int nextY;
    private int frameWidth;
    private int frameHeight;
    private int velX;
    private int velY;
    private int thinkTimer;
    private int alertTimer;
    private int targetX;
    private int targetY;
    private int flipTimer;
    public int kills;
    public int frameIndex;
    private int worldWidth;
    public boolean charging;
    private boolean engaged;
    private int targetCol;
    private int targetRow;
    private int targetW;
    private int targetH;
    private boolean animated;
    private boolean flipPhase;
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    private int goalCol;
    private int goalRow;
    public int state;
    private int prevState;
    private int stateTimer;
    private int variant;
    public int groupIndex;
    private boolean retarget;
    
    /**
     * Order matters: loadStats sets variant, which drawFrame reads to measure the frame, and the
     * area must be stored before spawn places the sprite in it.
     */
    public Sprite(final int spriteId, final int n, final int areaX, final int areaY, final int areaW, final int areaH, final int worldWidth, final int n2) {
        this.flipPhase = false;
        this.spriteId = spriteId;
        this.worldWidth = worldWidth;
        this.active = false;
        // While state is -1, update does nothing and pickNewGoal leaves retarget unset.
        this.prevState = (this.state = -1);
        this.loadStats(this.spriteId);
        this.drawFrame(null, 0, 0, 0, false);
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaW = areaW;
        this.areaH = areaH;
        this.spawn();
    }
    
    /**
     * Bytes 7, 8 and 11 of each record are not read. Power, accuracy, reload and flip bytes are
     * masked to 0..255; the others are signed, so bytes above 127 give negative values.
     */
    private void loadStats(final int n) {
        if (Sprite.table[n * 12] > 0) {
            this.animated = true;
        }
        else {
            this.animated = false;
        }
        this.stride = Sprite.table[n * 12 + 1] * 12;
        this.power = (Sprite.table[n * 12 + 2] & 0xFF);
        this.accuracy = (Sprite.table[n * 12 + 3] & 0xFF);
        // Example: a byte of 50 gives 50 * 12288 / 100 = 6144 fixed-point units, the limit update
        // applies to the velocity length.
        this.walkSpeed = Sprite.table[n * 12 + 4] * 12288 / 100;
        this.runSpeed = Sprite.table[n * 12 + 5] * 12288 / 100;
        this.stamina = Sprite.table[n * 12 + 6] * 1000;
        this.reloadTime = (Sprite.table[n * 12 + 9] & 0xFF) * 5;
        this.flipInterval = (Sprite.table[n * 12 + 10] & 0xFF) * 10;
        int n2;
        // Ids below 18 share a resource in pairs and ids from 18 follow on, e.g. 16 and 17 map to
        // 8 and 18 maps to 9. drawFrame repeats this mapping.
        if (n >= 18) {
            n2 = n - 9;
        }
        else {
            n2 = n >> 1;
        }
        this.variant = SpongeBob.pickVariant((n2 << 1) + 131113);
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
    
    public final void setGroup(final int groupIndex) {
        this.groupIndex = groupIndex;
    }
    
    /**
     * Still fixed point: half the frame height above worldY, e.g. worldY 100 << 10 with height 20
     * gives 90 << 10.
     */
    public final int getFootY() {
        return this.worldY - (this.frameHeight >> 1 << 10);
    }
    
    /**
     * Tests this sprite's x and mid-height y against the box. The bounds are strict, so a point on
     * an edge is outside.
     */
    private boolean containsPoint(final int n, final int n2, final int n3, final int n4) {
        final int x = this.getX();
        final int n5 = this.getFootY() >> 10;
        return x > n && x < n + n3 && n5 > n2 && n5 < n2 + n4;
    }
    
    /**
     * Charging always counts as overlapping. Only listed sprites at the same or a greater y are
     * checked, with bounds centred on their x and reaching frameHeight up from their y. The index
     * list ends at the first -1.
     */
    public final boolean isOverlappingSprite() {
        if (GameWorld.sprites == null || GameWorld.spriteIndices == null) {
            return false;
        }
        if (this.charging) {
            return true;
        }
        final int x = this.getX();
        final int n = this.getFootY() >> 10;
        for (int i = 0; i < GameWorld.spriteIndices.length && GameWorld.spriteIndices[i] != -1; ++i) {
            if (this.getY() <= GameWorld.sprites[GameWorld.spriteIndices[i]].getY()) {
                final int frameWidth = GameWorld.sprites[GameWorld.spriteIndices[i]].getFrameWidth();
                final int frameHeight = GameWorld.sprites[GameWorld.spriteIndices[i]].getFrameHeight();
                final int n2 = GameWorld.sprites[GameWorld.spriteIndices[i]].getX() - (frameWidth >> 1);
                final int n3 = GameWorld.sprites[GameWorld.spriteIndices[i]].getY() - frameHeight;
                if (x > n2 && x < n2 + frameWidth && n > n3 && n < n3 + frameHeight) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Frame code 0 draws plainly, 4 draws mirrored and 9 draws plainly. Any other code draws
     * nothing.
     */
    public final void paint(final Graphics graphics, int n, final int n2, final int n3, final int n4, final int sortCriteria, final int n5, final int n6, final int n7) {
        int n8 = n3 >> 10;
        // the world wraps horizontally
        if (n + GameMIDlet.screenWidth - this.worldWidth > n8 - (this.frameWidth >> 1)) {
            n8 += this.worldWidth;
        }
        if (n + this.worldWidth < n8 + (this.frameWidth >> 1)) {
            n8 -= this.worldWidth;
        }
        // From here n is the screen x of the sprite after the wrap shift.
        n = n8 - n;
        final int n9 = (n4 >> 10) - n2;
        final int n10 = n + n6;
        final int n11 = n9 + n7;
        final int n12 = n10 - this.frameWidth >> 1;
        final int n13 = n11 - this.frameHeight >> 1;
        // Nothing is drawn when the frame lies entirely off screen.
        if (n12 + this.frameWidth <= 0 || n12 >= GameMIDlet.screenWidth || n13 + this.frameHeight <= 0 || n13 >= GameMIDlet.screenHeight) {
            return;
        }
        switch (sortCriteria) {
            case 0: {
                this.drawFrame(graphics, n10, n11, 0, false);
                return;
            }
            case 4: {
                this.drawFrame(graphics, n10, n11, 0, true);
                return;
            }
            case 9: {
                this.drawFrame(graphics, n10, n11, 0, false);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * With a null Graphics this only measures the frame; otherwise it draws frame n3. For ids
     * below 18 the low bit picks the alternate set.
     */
    private void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
        int n4 = this.spriteId;
        int altSet = 0;
        if (n4 >= 18) {
            n4 -= 9;
        }
        else {
            altSet = n4 & 1;
            n4 >>= 1;
        }
        // frames are 1111 keys apart, the alternate set 69096 further, x offsets OFFSET_KEYS further
        final int key = (n4 << 1) + 131113;
        SpongeBob.loadResource(key);
        if (graphics == null) {
            // Variants above 3 take the width from frame 0 but the height from frame 1.
            if (this.variant > 3) {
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
        // The x offset is mirrored to the right edge, e.g. n 100, width 30, offset 5 puts the left
        // edge at 65 instead of 105.
        if (b) {
            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            final Image image2 = (Image)SpongeBob.loadResource(key + 1111 * n3 + 69096 * altSet);
            final int[] array = (int[])SpongeBob.loadResource(key + 1111 * n3 + 69096 * altSet + SpongeBob.OFFSET_KEYS);
            directGraphics.drawImage(image2, n - (image2.getWidth() + array[0]), n2, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            return;
        }
        graphics.drawImage((Image)SpongeBob.loadResource(key + 1111 * n3 + 69096 * altSet),
                n + ((int[])SpongeBob.loadResource(key + 1111 * n3 + 69096 * altSet + SpongeBob.OFFSET_KEYS))[0], n2, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    public final boolean isStatic() {
        return false;
    }
    
    public final boolean isMovable() {
        return true;
    }
    
    /**
     * True when moving to fixed-point (n, n2) would bring this sprite within one pixel
     * horizontally of a movable sprite between its current row and the new row. State 2 is never
     * blocked.
     */
    private boolean isBlockedAt(final int n, final int n2) {
        if (GameWorld.sprites == null) {
            return false;
        }
        if (this.state == 2) {
            return false;
        }
        final int n3 = this.frameWidth >> 1;
        final int y = this.getY();
        final int n4 = n >> 10;
        final int n5 = n2 >> 10;
        int n6 = this.groupIndex;
        int n7 = this.groupIndex;
        boolean b2;
        // walk outwards from this sprite's slot in both directions
        do {
            b2 = false;
            --n7;
            ++n6;
            if (n7 > -1) {
                if (GameWorld.sprites[n7].isMovable()) {
                    final int x = GameWorld.sprites[n7].getX();
                    final int y2 = GameWorld.sprites[n7].getY();
                    final int n8 = GameWorld.sprites[n7].getFrameWidth() >> 1;
                    if (y - 1 >= y2 && n5 - 1 <= y2) {
                        b2 = true;
                        if (n4 + n3 + 1 >= x - n8 && n4 - n3 - 1 <= x + n8) {
                            return true;
                        }
                    }
                }
                else {
                    b2 = true;
                }
            }
            if (n6 < GameWorld.sprites.length) {
                if (GameWorld.sprites[n6].isMovable()) {
                    final int x2 = GameWorld.sprites[n6].getX();
                    final int y3 = GameWorld.sprites[n6].getY();
                    final int n9 = GameWorld.sprites[n6].getFrameWidth() >> 1;
                    if (y + 1 <= y3 && n5 + 1 >= y3) {
                        b2 = true;
                        if (n4 + n3 + 1 >= x2 - n9 && n4 - n3 - 1 <= x2 + n9) {
                            return true;
                        }
                    }
                }
                else {
                    b2 = true;
                }
            }
            if (n7 <= -1 && n6 >= GameWorld.sprites.length) {
                return false;
            }
        } while (b2);
        return false;
    }
    
    /**
     * Side 0 is the top edge, inset 5 pixels unless the area is narrower than 10; 1 is the bottom
     * edge, 2 the left and any other value the right.
     */
    private void pickNewGoal() {
        final int n = SpongeBob.randomBetween(0, 4);
        final int n2 = this.areaX + this.areaW;
        final int n3 = this.areaY + this.areaH;
        if (n == 0) {
            int areaX = 5;
            if (5 > this.areaW >> 1) {
                areaX = 0;
            }
            this.goalCol = SpongeBob.randomBetween(this.areaX + areaX, n2 - areaX + 1);
            this.goalRow = this.areaY;
        }
        else if (n == 1) {
            this.goalCol = SpongeBob.randomBetween(this.areaX, n2 + 1);
            this.goalRow = this.areaY + this.areaH;
        }
        else if (n == 2) {
            this.goalCol = this.areaX;
            this.goalRow = SpongeBob.randomBetween(this.areaY, n3 + 1);
        }
        else {
            this.goalCol = this.areaX + this.areaW;
            this.goalRow = SpongeBob.randomBetween(this.areaY, n3 + 1);
        }
        // Velocity is set to the whole fixed-point offset to the goal; update clamps it to the
        // speed limit.
        this.velX = (this.goalCol << 10) - this.worldX;
        this.velY = (this.goalRow << 10) - this.worldY;
        // retarget makes the current update skip committing the move.
        if (this.state != -1) {
            this.retarget = true;
        }
    }
    
    /**
     * Only animated sprites attack, and an attack or a pause already running is not restarted.
     */
    public final void startAttack() {
        if (!this.animated) {
            return;
        }
        if (this.state != 2 && this.state != 0) {
            this.setState(2);
        }
    }
    
    public final void render(final Graphics graphics, final int n, final int n2, final boolean b) {
        if (!this.active) {
            return;
        }
        int frameIndex = 0;
        // Moving right selects the mirrored frame; a pause overrides both.
        if (this.velX > 0) {
            frameIndex = 4;
        }
        if (this.state == 0) {
            frameIndex = 9;
        }
        this.frameIndex = frameIndex;
        this.paint(graphics, n, n2, this.worldX, this.worldY, frameIndex, 0, 0, 0);
    }
    
    /**
     * Tests the pending move, not the current position, with strict bounds.
     */
    public final boolean isInsideArea() {
        final int n = this.nextX >> 10;
        final int n2;
        return (n2 = this.nextY >> 10) > this.areaY && n2 < this.areaY + this.areaH && n > this.areaX && n < this.areaX + this.areaW;
    }
    
    /**
     * Every change resets all timers and target fields. The new state is assigned last, so
     * pickNewGoal still sees the previous state.
     */
    public final void setState(final int n) {
        this.prevState = this.state;
        this.stateTimer = 3000;
        this.thinkTimer = 1000;
        this.alertTimer = 0;
        this.charging = false;
        this.engaged = false;
        this.targetCol = -1;
        this.retarget = false;
        switch (n) {
            case 2: {
                this.alertTimer = this.stamina;
                break;
            }
            case 1: {
                if (this.prevState == 0) {
                    this.kills = 0;
                }
                this.pickNewGoal();
                break;
            }
        }
        this.state = n;
    }
    
    public final void update(final int n, final int offsetX, final int offsetY, final int n2, final int n3) {
        if (!this.active || this.state == -1) {
            return;
        }
        if (this.state == 2 && this.alertTimer > 0) {
            this.alertTimer -= n;
            // A target is searched for only once per attack, while targetCol is still negative.
            if (this.targetCol < 0 && GameWorld.spriteIndices != null && GameWorld.sprites != null && GameWorld.enemies != null) {
                final int x = this.getX();
                final int y = this.getY();
                int minFriendlyDist = 100000;
                final int[] tempPredS = new int[5];
                final int[] tempSuccS = new int[5];
                for (int z = 0; z < tempPredS.length; ++z) {
                    tempPredS[z] = -1;
                    tempSuccS[z] = -1;
                }
                int predIndex = 0;
                int succIndex = 0;
                // collect sprites inside the area, those further down first
                for (int i = 0; i < GameWorld.spriteIndices.length && GameWorld.spriteIndices[i] != -1; ++i) {
                    if (GameWorld.sprites[GameWorld.spriteIndices[i]].isMovable()) {
                        final int sprX = GameWorld.sprites[GameWorld.spriteIndices[i]].getX();
                        final int sprY = GameWorld.sprites[GameWorld.spriteIndices[i]].getY();
                        final int sprW = GameWorld.sprites[GameWorld.spriteIndices[i]].getFrameWidth();
                        final int sprLeft;
                        if ((sprLeft = sprX - (sprW >> 1)) > this.areaX && sprLeft + sprW < this.areaX + this.areaW && sprY > this.areaY && sprY < this.areaY + this.areaH) {
                            if (sprY > this.getY()) {
                                if (predIndex < tempPredS.length) {
                                    tempPredS[predIndex] = GameWorld.spriteIndices[i];
                                    ++predIndex;
                                }
                            }
                            else if (succIndex < tempSuccS.length) {
                                tempSuccS[succIndex] = GameWorld.spriteIndices[i];
                                ++succIndex;
                            }
                        }
                    }
                }
                for (int j = 0; j < tempPredS.length && tempPredS[j] != -1; ++j) {
                    final int enemyX = GameWorld.sprites[tempPredS[j]].getX();
                    final int y2 = GameWorld.sprites[tempPredS[j]].getY();
                    final int frameWidth = GameWorld.sprites[tempPredS[j]].getFrameWidth();
                    final int frameHeight = GameWorld.sprites[tempPredS[j]].getFrameHeight();
                    int relX;
                    // Shortest wrapped horizontal offset, e.g. world 400, self at 10, other at
                    // 390: 380 is over half, so 390 - 410 = -20.
                    if ((relX = enemyX - x) < -(this.worldWidth >> 1)) {
                        relX = enemyX - (x - this.worldWidth);
                    }
                    else if (relX > this.worldWidth >> 1) {
                        relX = enemyX - (x + this.worldWidth);
                    }
                    int dist;
                    if ((dist = SpongeBob.approxDistance(relX, y2 - y)) < minFriendlyDist) {
                        boolean targetTaken = true;
                        for (int k = 0; k < GameWorld.enemies.length; ++k) {
                            if (GameWorld.enemies[k].spriteId != this.spriteId && GameWorld.enemies[k].state == 2 && GameWorld.enemies[k].targetRow == y2) {
                                targetTaken = false;
                            }
                        }
                        if (targetTaken) {
                            this.targetCol = enemyX;
                            this.targetRow = y2;
                            this.targetW = frameWidth;
                            this.targetH = frameHeight;
                            minFriendlyDist = dist;
                        }
                    }
                }
                if (this.targetCol < 0) {
                    for (int l = 0; l < tempSuccS.length && tempSuccS[l] != -1; ++l) {
                        final int enemyX = GameWorld.sprites[tempSuccS[l]].getX();
                        final int y3 = GameWorld.sprites[tempSuccS[l]].getY();
                        final int frameWidth2 = GameWorld.sprites[tempSuccS[l]].getFrameWidth();
                        final int frameHeight2 = GameWorld.sprites[tempSuccS[l]].getFrameHeight();
                        int relX;
                        if ((relX = enemyX - x) < -(this.worldWidth >> 1)) {
                            relX = enemyX - (x - this.worldWidth);
                        }
                        else if (relX > this.worldWidth >> 1) {
                            relX = enemyX - (x + this.worldWidth);
                        }
                        int dist;
                        if ((dist = SpongeBob.approxDistance(relX, y3 - y)) < minFriendlyDist) {
                            boolean targetTaken = true;
                            for (int k = 0; k < GameWorld.enemies.length; ++k) {
                                if (GameWorld.enemies[k].spriteId != this.spriteId && GameWorld.enemies[k].state == 2 && GameWorld.enemies[k].targetRow == y3) {
                                    targetTaken = false;
                                }
                            }
                            if (targetTaken) {
                                this.targetCol = enemyX;
                                this.targetRow = y3;
                                this.targetW = frameWidth2;
                                this.targetH = frameHeight2;
                                minFriendlyDist = dist;
                            }
                        }
                    }
                }
            }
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
                // Engaged once this sprite's point enters the target's box, and charging once it
                // is above the target row. A charging sprite does not move and counts as
                // overlapping.
                if (!this.engaged && this.containsPoint(this.targetCol - (this.targetW >> 1), this.targetRow - this.targetH, this.targetW, this.targetH)) {
                    this.engaged = true;
                }
                if (this.engaged && y < this.targetRow) {
                    this.charging = true;
                }
                // Steering adds 50 times the pixel offset each update; the run speed clamp below
                // keeps the result bounded.
                this.velX += 50 * relX;
                this.velY += 50 * relY;
            }
        }
        else if (this.state == 2) {
            this.setState(1);
        }
        // thinkTimer runs only in states other than 0 and 2.
        if (this.state != 2 && this.state != 0) {
            this.thinkTimer -= n;
        }
        if (this.thinkTimer < 0 && this.state != 0 && this.state != 2) {
            final int x4 = n2 << 10;
            int n4;
            // worldWidth << 9 is half the world in fixed point, so this is the shortest wrapped x
            // offset.
            if (this.worldX - x4 < -(this.worldWidth << 9)) {
                n4 = this.worldX - (x4 - (this.worldWidth << 10));
            }
            else if (this.worldX - x4 > this.worldWidth << 9) {
                n4 = this.worldX - (x4 + (this.worldWidth << 10));
            }
            else {
                n4 = this.worldX - x4;
            }
            final int n5 = (this.getFootY() >> 10) - n3;
            int n6;
            // Linear falloff within stride, e.g. stride 120, power 200, distance 30: (90 * 100 /
            // 120) * 200 / 100 = 150.
            if ((n6 = SpongeBob.approxDistance(n4 >> 10, n5)) < this.stride) {
                n6 = (this.stride - n6) * 100 / this.stride * this.power / 100;
            }
            else {
                n6 = 0;
            }
            int n7;
            if ((n7 = n2 - this.targetX) < -(this.worldWidth >> 1)) {
                n7 = n2 - (this.targetX - this.worldWidth);
            }
            else if (n7 > this.worldWidth >> 1) {
                n7 = n2 - (this.targetX + this.worldWidth);
            }
            final int n8 = n3 - this.targetY;
            final int n9 = SpongeBob.approxDistance(n7, n8);
            // thinkTimer is below zero here, so each axis value is at least 60 * 1001 >> 10 = 58.
            final int approxDistance = SpongeBob.approxDistance(60 * (1000 - this.thinkTimer) >> 10, 60 * (1000 - this.thinkTimer) >> 10);
            final int n10 = n9 * 100 / approxDistance;
            final int n11 = n10 * this.accuracy / 100;
            final int n12 = n6 * n11 / 100;
            // n12 is the chance in percent for this check.
            if (Math.abs(GameWorld.random.nextInt()) % 100 < n12 && !this.isOverlappingSprite()) {
                this.startAttack();
            }
            this.targetX = n2;
            this.targetY = n3;
            this.thinkTimer = 1000;
        }
        if (this.state != 0) {
            final int approxDistance2 = SpongeBob.approxDistance(this.velX, this.velY);
            int speedLimit = this.walkSpeed;
            if (this.alertTimer > 0 && this.state == 2) {
                speedLimit = this.runSpeed;
            }
            // Scale is a 10-bit fraction, e.g. length 12288 against a limit of 6144 gives 512 and
            // halves both components.
            if (approxDistance2 > speedLimit) {
                final int scale = (speedLimit << 10) / approxDistance2;
                this.velX = this.velX * scale >> 10;
                this.velY = this.velY * scale >> 10;
            }
        }
        // A pause lasts the 3000 set by setState, then resumes attacking if it interrupted an
        // attack, otherwise wandering.
        if (this.state == 0) {
            if (this.stateTimer > 0) {
                this.stateTimer -= n;
            }
            else if (this.prevState == 2) {
                this.setState(2);
            }
            else {
                this.setState(1);
            }
        }
        else {
            boolean b = false;
            boolean b2 = false;
            if (this.state != 2) {
                if (this.flipPhase) {
                    // n * vel >> 6 is the main step; half of it goes sideways, and flipPhase
                    // alternates the side so the path weaves. E.g. velX 1024, velY 0, n 64 moves
                    // one pixel in x and half a pixel in y.
                    this.nextX = this.worldX + (this.velX * n >> 6) + (this.velY * n >> 7);
                    this.nextY = this.worldY + (this.velY * n >> 6) + (this.velX * n >> 7);
                }
                else {
                    this.nextX = this.worldX + (this.velX * n >> 6) - (this.velY * n >> 7);
                    this.nextY = this.worldY + (this.velY * n >> 6) - (this.velX * n >> 7);
                }
            }
            else {
                this.nextX = this.worldX + (this.velX * n >> 6);
                this.nextY = this.worldY + (this.velY * n >> 6);
            }
            if (this.isBlockedAt(this.nextX, this.nextY)) {
                b2 = true;
                // Inside the band one pixel in from the top and bottom edges, a mostly horizontal
                // move (|velX| at least 3/8 of |velY|) mirrors its vertical velocity and retries
                // once. Every other blocked case picks a new goal.
                if (this.getY() >= this.areaY + 1 && this.getY() <= this.areaY + this.areaH - 1) {
                    if (Math.abs(this.velX) >= (Math.abs(this.velY) >> 2) + (Math.abs(this.velY) >> 3)) {
                        this.velY = -this.velY;
                        this.nextX = this.worldX + (this.velX * n >> 6);
                        this.nextY = this.worldY + (this.velY * n >> 6);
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
            if (!this.isInsideArea()) {
                b = true;
                final int randomBetween = SpongeBob.randomBetween(0, 101);
                // Leaving the area while attacking only retargets; otherwise roughly three
                // quarters of the time the sprite keeps wandering and the rest it pauses.
                if (this.state == 2) {
                    this.pickNewGoal();
                }
                else if (randomBetween > 25) {
                    this.setState(1);
                }
                else {
                    this.setState(0);
                }
            }
            // A frame in which the course changed, the move was blocked, the area was left or the
            // sprite is charging does not move it.
            if (!this.retarget && !b2 && !b && !this.charging) {
                this.worldX = this.nextX;
                this.worldY = this.nextY;
            }
            this.retarget = false;
            // One adjustment keeps worldX in [0, worldWidth << 10) only while a step is under one
            // world width.
            if (this.worldX < 0) {
                this.worldX += this.worldWidth << 10;
            }
            else if (this.worldX >= this.worldWidth << 10) {
                this.worldX -= this.worldWidth << 10;
            }
        }
        // Pausing keeps the weave side; the timer still reloads.
        this.flipTimer -= n;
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
    
    /**
     * Position is kept 2 pixels inside the area edges. setState(1) picks the first goal while
     * state is still -1.
     */
    private void spawn() {
        this.active = true;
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
        // Advances the shared generator once; the value is discarded.
        GameWorld.random.nextInt();
        this.thinkTimer = 1000;
        this.alertTimer = 0;
        // Zero makes the weave side flip on the first update.
        this.flipTimer = 0;
    }
    
    public final int getTileRow() {
        return this.getY();
    }
}
