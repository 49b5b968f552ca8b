/**
 * Holds a script-driven object's animation, motion and wait state and advances it once per update
 * call. update steps through the animation table that opcode 11 stored in frameInfo while flag 4
 * is set, and it integrates acceleration and velocity while flag 2 is set. draw converts the
 * position to screen space and draws the current frame while flag 0x10 is set. setAction and
 * setActionKeepingMotion jump the script to an entry point and record its index in bits 8 to 15 of
 * flags.
 */
public class GameObject extends SpritePool {

    public int frameInfo;
    public int delay;
    /**
     * Holds four bytes, lowest first: the frame duration (opcode 8), the current frame, the
     * animation step and the ticks remaining.
     */
    public int packedState;
    public boolean facingLeft;
    public int[] params;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public static int frameBase;

    public void reset() {
        this.frameInfo = 0;
        this.packedState = 0;
        this.delay = 0;
        this.x = 0;
        this.y = 0;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.params = null;
        this.facingLeft = false;
        this.pc = 0;
        this.scriptBase = 0;
        this.flags = 393237;
    }

    /** Draws the object if its visible flag (0x10) is set. */
    public final void draw() {
        if ((this.flags & 0x10) == 0) return;
        // Positions carry 7 fractional bits. For example, x - viewX = 2816 gives 22 pixels.
        int sx = (this.x - SpritePool.viewX >> 7) + SpritePool.drawOffsetX;
        int sy = (this.y - SpritePool.viewY >> 7) + SpritePool.drawOffsetY;
        int flags = (this.flags >>> 16) & 0xFF;
        this.sheet.drawFrame(this.packedState >>> 8 & 0xFF, sx, sy, this.facingLeft, flags);
    }

    /** Reads one byte of the current animation table. */
    public final int getFrameByte(int index) {
        short word = GameData.scriptData[frameBase + (index >> 1)];
        // Two bytes per word, with even indices taking the low byte. Index 3 reads the high byte
        // of word frameBase + 1.
        return (index & 1) == 0 ? word & 0x00FF : (word >> 8) & 0x00FF;
    }

    /** Advances the animation (flag 4) and the movement (flag 2). */
    public final void update() {
        if ((this.flags & 4) != 0) {
            int step = this.packedState >>> 16 & 0xFF;
            int remain = this.packedState >>> 24;
            int index = 0;
            frameBase = this.frameInfo & 0xFFFF;
            if (remain == 0) {
                int mode = this.frameInfo >>> 16;
                // Byte 0 of the table is the entry count. Mode 1 stores frame and duration pairs,
                // so it halves the count: a count of 6 wraps the step from 3 back to 1.
                if (step == ((GameData.scriptData[frameBase] & 0xFF) >> mode)) {
                    step = 1;
                } else {
                    step++;
                }
                this.packedState &= ~0xFF0000;
                this.packedState |= (step << 16);
                switch (mode) {
                case 0:
                    remain = this.packedState & 0xFF;
                    index = getFrameByte(step);
                    break;
                case 1:
                    index = getFrameByte((step << 1) - 1);
                    remain = getFrameByte(step << 1);
                    break;
                }
                byte[] frame = this.sheet.frames[index];
                this.sheet.tileW = frame[2];
                this.sheet.tileH = frame[3];
                this.packedState &= ~0xFF00;
                this.packedState |= (index << 8);
            }
            // A frame with duration 3 is shown for 3 calls before remain returns to 0 and the step
            // advances.
            remain--;
            this.packedState &= 0xFFFFFF;
            this.packedState |= (remain << 24);
        }
        if ((this.flags & 2) != 0) {
            this.velX += this.accelX;
            this.velY += this.accelY;
            // Horizontal velocity is mirrored while the object faces left.
            this.x += this.facingLeft ? -this.velX : this.velX;
            this.y += this.velY;
        }
    }

    /** Switches to an animation entry point unless it is already active. */
    public final void setAction(int anim, boolean force) {
        // Calling this again for the action already running does nothing unless force is set, so
        // it can be called every tick.
        if (((this.flags >>> 8) & 0xFF) == anim && !force) return;
        this.pc = GameData.scriptData[this.scriptBase + anim];
        this.accelY = 0;
        this.accelX = 0;
        this.velY = 0;
        this.velX = 0;
        this.flags &= ~0xFF00;
        // 0x15 sets bits 0, 2 and 4, which include the animation and visible flags. Clearing
        // packedState's top half restarts the animation at step 1.
        this.flags |= (0x15 | (anim << 8));
        this.packedState &= 0xFFFF;
        this.delay = 0;
    }

    public final void setActionKeepingMotion(int action) {
        // Unlike setAction, there is no same-action check, and velocity, acceleration and
        // animation state are kept.
        this.pc = GameData.scriptData[this.scriptBase + action];
        this.flags &= ~0xFF00;
        this.flags |= (action << 8);
        this.delay = 0;
    }
}
