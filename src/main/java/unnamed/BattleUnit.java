package unnamed;

import javax.microedition.lcdui.Graphics;

// An actor on the map: an NPC, a roaming enemy, a trigger zone, or (as Hero2) the hero.
// Its ActionFile holds four sequences per state, one per direction: sequences[state * 4 + direction].
public class BattleUnit extends Sprite {
    private static final int[] stepX = new int[]{0, 0, -1, 1};
    private static final int[] stepY = new int[]{-1, 1, 0, 0};
    public int unitId;
    public int profileId;
    public String script;
    public int param;
    // 0 idle, 1 walking; other states play once unless a loop count is given
    public byte state;
    // 0 up, 1 down, 2 left, 3 right
    public byte direction;
    public byte side;
    public boolean loaded;
    public boolean ready;
    public boolean mirrored;
    public ActionFile actionFile;
    public FrameSequence sequence;
    public Frame frame;
    public int frameNum;
    public int loopCount;
    public int loopsDone;
    public int actionOffsetX;
    public int actionOffsetY;
    public int speedX;
    public int speedY;
    public boolean walkMode = true;
    public boolean flyMode;
    public byte moveState;
    public boolean moving;
    public boolean pendingRemoval;
    public boolean passive;
    public byte aiMode;
    public boolean triggerEnabled = true;
    int spawnX;
    int spawnY;
    int sightRange;
    int trackRange;
    int flyFrames;
    BattleUnit chaseTarget;

    public BattleUnit() {
    }

    public BattleUnit(int unitId, SkillTemplate def, int x, int y, byte direction) {
        this.unitId = unitId;
        this.profileId = def.id;
        this.type = def.kind;
        this.solid = this.type == 1;
        this.x = x;
        this.y = y;
        this.spawnX = x;
        this.spawnY = y;
        this.setDirection(direction);
        this.loadAppearance(def.actionFile, def.actionNames);
        this.resetAnimation();
    }

    public void loadAppearance(String file, String[] imageNames) {
        this.actionFile = GameCanvas.instance.loadSpriteSet(GameCanvas.actionPath, file, imageNames);
        this.width = this.actionFile.width;
        this.height = this.actionFile.height;
    }

    public void clearAppearance() {
        this.actionFile = null;
    }

    public void resetAnimation() {
        this.state = 0;
        this.frameNum = 0;
        this.ready = true;
        this.loopCount = -1;
        this.loopsDone = 0;
        this.updateFrame();
    }

    public boolean setState(byte newState) {
        if (this.state == newState) {
            return false;
        } else if (this.ready) {
            this.state = newState;
            this.frameNum = 0;
            if (this.state != 0 && this.state != 1) {
                this.ready = false;
            } else {
                this.ready = true;
            }

            this.loopCount = -1;
            this.updateFrame();
            return true;
        } else {
            return false;
        }
    }

    // loops: 0 repeats for ever, n > 0 plays n times and returns to idle, -1 as setState(byte)
    public void setState(byte newState, boolean force, int loops) {
        if (force) {
            this.ready = true;
        }
        this.setState(newState);
        this.loopCount = loops;
        this.loopsDone = 0;
    }

    public void setDirection(byte newDirection) {
        if (newDirection < 0) {
            return;
        }
        this.direction = newDirection;
    }

    public void setPosition(int newX, int newY) {
        this.x = newX;
        this.y = newY;
    }

    public void updateFrame() {
        if (this.actionFile != null) {
            this.sequence = this.actionFile.sequences[(this.state << 2) + this.direction];
            this.frame = this.actionFile.frames[this.sequence.frameIds[this.frameNum]];
            this.actionOffsetX = this.sequence.offsetXs[this.frameNum];
            if (this.mirrored) {
                this.actionOffsetY = -this.sequence.offsetYs[this.frameNum];
            } else {
                this.actionOffsetY = this.sequence.offsetYs[this.frameNum];
            }
        }

    }

    public void advanceFrame() {
        ++this.frameNum;
        if (this.frameNum >= this.sequence.frameCount) {
            if (this.loopCount == 0) {
                this.frameNum = 0;
            } else if (this.loopCount > 0) {
                ++this.loopsDone;
                if (this.loopsDone < this.loopCount) {
                    this.frameNum = 0;
                } else {
                    this.resetAnimation();
                }
            } else if (this.state == 0 || this.state == 1) {
                this.frameNum = 0;
            }
        }

    }

    public void stepAnimation() {
        if (this.frameNum >= this.sequence.frameCount) {
            this.resetAnimation();
        } else {
            this.updateFrame();
        }

    }

    // Per-frame animation step; Hero2 adds its sword bob.
    public void updateBob() {
        this.stepAnimation();
    }

    // Drawn behind the sprite; Hero2 draws its sword here.
    public void drawBehind(Graphics g, int x, int y) {
    }

    // Drawn over the sprite; Hero2 draws its sword and level-up effect here.
    public void drawEffects(Graphics g, int x, int y) {
    }

    // A walk (state 1) lasts one cycle of the walk sequence unless a loop count was given.
    public void update() {
        this.updateBob();
        if (this.flyFrames > 0) {
            --this.flyFrames;
            this.moveBy(this.speedX, this.speedY);
        } else {
            if (this.chaseTarget != null && this.state == 0 && !this.collidesWith(this.chaseTarget)) {
                this.faceTowards(this.chaseTarget);
                this.moveForward();
            }
            this.speedX = stepX[this.direction] * GameCanvas.defaultSpeed;
            this.speedY = stepY[this.direction] * GameCanvas.defaultSpeed;
            if (this.state == 1 && GameCanvas.canMoveForward(this)) {
                this.moveBy(this.speedX, this.speedY);
            }
        }
        this.advanceFrame();
        if (this.state == 1 && this.loopCount < 0 && this.frameNum == 0) {
            this.setState((byte) 0);
        }
    }

    public void draw(Graphics g, int cameraX, int cameraY, int offsetX, int offsetY) {
        if (this.hidden) {
            return;
        }
        int left = this.x - cameraX + offsetX;
        int top = this.y - cameraY + offsetY;
        this.drawBehind(g, left + (this.width >> 1), top + (this.height >> 1));
        this.actionFile.drawFrame(g, this.frame, left + this.actionOffsetX, top + this.height + this.actionOffsetY, this.mirrored);
        this.drawEffects(g, left + (this.width >> 1), top + (this.height >> 1));
    }

    public void moveForward() {
        this.setState((byte) 1);
    }

    public void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public void stopMoving() {
        this.moveState = 0;
        this.resetAnimation();
    }

    public void setMoveState(byte newMoveState) {
        this.moveState = newMoveState;
    }

    // Moves in a straight line to (targetX, targetY) over the given number of frames, ignoring the tiles.
    public void flyTo(int targetX, int targetY, int frames) {
        this.speedX = (targetX - this.x) / frames;
        this.speedY = (targetY - this.y) / frames;
        this.flyFrames = frames;
    }

    // Walks towards the target until touching it; null stops.
    public void setChaseTarget(BattleUnit target) {
        this.chaseTarget = target;
    }

    // Turns towards the other unit.
    public void faceTowards(BattleUnit other) {
        int dx = other.x + (other.width >> 1) - this.x - (this.width >> 1);
        int dy = other.y + (other.height >> 1) - this.y - (this.height >> 1);
        if (Math.abs(dx) > Math.abs(dy)) {
            this.setDirection((byte) (dx < 0 ? 2 : 3));
        } else {
            this.setDirection((byte) (dy < 0 ? 0 : 1));
        }
    }

    public boolean collidesWith(BattleUnit other) {
        return Draw.intersects(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height);
    }

    // A trigger zone fires once.
    public boolean isTouching(BattleUnit other) {
        return this.triggerEnabled && this.collidesWith(other);
    }

    // Talk range: the other unit is just in front of this one.
    public boolean isNextTo(BattleUnit other) {
        int reach = GameCanvas.defaultSpeed * 2;
        return Draw.intersects(this.x + stepX[this.direction] * reach, this.y + stepY[this.direction] * reach, this.width, this.height,
                other.x, other.y, other.width, other.height);
    }

    // This unit is within the other's sight range (set by applyRange).
    public boolean isInSight(BattleUnit other) {
        int r = other.sightRange;
        return Draw.intersects(this.x - r, this.y - r, this.width + 2 * r, this.height + 2 * r, other.x, other.y, other.width, other.height);
    }

    // This unit is within the other's tracking range (set by applyRange).
    public boolean isTracking(BattleUnit other) {
        int r = other.trackRange;
        return Draw.intersects(this.x - r, this.y - r, this.width + 2 * r, this.height + 2 * r, other.x, other.y, other.width, other.height);
    }

    public void resetPosition() {
        this.x = this.spawnX;
        this.y = this.spawnY;
    }

    public void applyRange(int mode, int sight, int track) {
        this.aiMode = (byte) mode;
        this.sightRange = sight;
        this.trackRange = track;
    }
}
