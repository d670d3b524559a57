/**
 * Plays one animation from a FrameSet and tracks its collision boxes. setSource picks the FrameSet
 * from a GameResources table by type, and setAnimation chooses an index sequence. Each draw
 * renders the current group and then, unless skipAdvance is set, steps to the next entry. update
 * decides by type whether a finished sequence starts over or holds. setAnimation and advanceFrame
 * pass each new group to applyFrame, which copies the group's first hit, attack and body
 * rectangles, offset from baseRect and mirrored when needed; the resulting hit box is what
 * collidesWith tests. Type 9 draws a rounded rectangle instead of frames.
 */
public class SpriteAnimator {

    int type;
    int index;
    int subFrame;
    int animIndex;
    int frameStep;
    int frameLength;
    int repeat;
    int tick;
    int scaleNum;
    int scaleDen;
    int scaleMul;
    int anchorX;
    int anchorY;
    boolean finished = false;
    boolean skipAdvance = false;
    boolean visible = true;
    boolean mirrored = false;
    boolean enabled = true;
    boolean drawable = true;
    /**
     * Stays -1 until setSource assigns it; it selects the entry in the type's FrameSet table.
     */
    int frameIndex = -1;
    FrameSet frames = null;
    Rect bounds = new Rect();
    Rect position = new Rect();
    /**
     * baseRect holds the origin that applyFrame adds to each rectangle offset; drawInRect sets it.
     */
    Rect baseRect = new Rect();
    Rect frameRect = new Rect();
    int hitTag;
    int tag;
    int prevHitTag;
    int extraIndex = -1;
    StringBuffer buffer = new StringBuffer();
    short hitCount;
    short attackCount;
    short bodyCount;
    short[] hitRects;
    int hitX;
    int hitY;
    int hitW;
    int hitH;
    short[] attackRects;
    int attackX;
    int attackY;
    int attackW;
    int attackH;
    short[] bodyRects;
    int bodyX;
    int bodyY;
    int bodyW;
    int bodyH;

    public SpriteAnimator() {
    }

    public SpriteAnimator(int type) {
        this();
        setType(type);
    }

    public SpriteAnimator(int type, int index) {
        this();
        setSource(type, index);
    }

    /**
     * Drops the reference fields, so any later draw, bounds or frame call would meet a null field.
     * Call it only when the animator is no longer used.
     */
    void release() {
        bounds = null;
        position = null;
        baseRect = null;
        frameRect = null;
        buffer = null;
        frames = null;
    }

    void setSource(int type, int index) {
        this.type = type;
        // A negative index leaves this.index and frameIndex unchanged, but frames is still looked
        // up again below.
        if (index >= 0) {
            switch (this.type) {
                // Type 5 maps eleven indices onto eight tables; for example, index 3 uses table 1
                // and index 8 uses table 5. An index outside 0 to 10 keeps the old frameIndex.
                case 5:
                    this.index = index;
                    switch (index) {
                        case 0:
                        case 1:
                            frameIndex = 0;
                            break;

                        case 2:
                        case 3:
                            frameIndex = 1;
                            break;

                        case 4:
                            frameIndex = 2;
                            break;

                        case 5:
                            frameIndex = 3;
                            break;

                        case 6:
                            frameIndex = 4;
                            break;

                        case 7:
                        case 8:
                            frameIndex = 5;
                            break;

                        case 9:
                            frameIndex = 6;
                            break;

                        case 10:
                            frameIndex = 7;
                            break;
                    }
                    break;

                default:
                    this.index = index;
                    frameIndex = index;
                    break;
            }
        }
        // Type 9 and any type not listed leave frames unchanged.
        switch (this.type) {
            default:
                break;

            case 1:
                frames = GameResources._idleFrames[frameIndex];
                break;

            case 2:
                frames = GameResources._dropFrames[frameIndex];
                break;

            case 3:
                frames = GameResources._runFrames[frameIndex];
                break;

            case 4:
                frames = GameResources._damageFrames[frameIndex];
                break;

            case 5:
                frames = GameResources._attackFrames[frameIndex];
                break;

            case 6:
                frames = GameResources._speakFrames[frameIndex];
                break;

            case 7:
                frames = GameResources._jumpFrames[frameIndex];
                break;

            case 8:
                frames = GameResources._deathFrames[frameIndex];
                break;

            case 10:
                frames = GameResources._blockFrames[frameIndex];
                break;

            case 11:
                frames = GameResources._riseFrames[frameIndex];
                break;

            case 12:
                frames = GameResources._lookFrames[frameIndex];
                break;

            case 13:
                frames = GameResources._slideFrames[frameIndex];
                break;

            case 14:
                frames = GameResources._readyFrames[frameIndex];
                break;
        }
    }

    /**
     * A negative index clears the sequence to step -1 and empties bounds. Otherwise play starts at
     * step 0 of the chosen sequence, and that group's rectangles are applied at once.
     */
    void setAnimation(int index) {
        finished = false;
        if (index < 0) {
            animIndex = -1;
            frameLength = 0;
            frameStep = -1;
            subFrame = -1;
            tick = 0;
            repeat = 0;
            resetBounds();
        } else {
            animIndex = index;
            frameLength = frames.indexData[animIndex].length;
            frameStep = 0;
            subFrame = frames.getIndex(animIndex, frameStep);
            applyFrame(subFrame);
        }
    }

    /**
     * Any non-zero value maps to true. A disabled animator draws nothing and does not advance.
     */
    void setEnabled(int enabled) {
        this.enabled = enabled != 0;
    }

    void setDrawable(int drawable) {
        this.drawable = drawable != 0;
    }

    void resetBounds() {
        bounds.reset();
    }

    void setExtraIndex(int index) {
        extraIndex = index;
    }

    /**
     * The replaced value is kept in prevHitTag.
     */
    void setTag(int tag) {
        prevHitTag = hitTag;
        hitTag = tag;
    }

    void setType(int type) {
        this.type = type;
    }

    /**
     * scaleNum is capped at scaleDen, so for positive values the type 9 size
     * scaleNum*scaleMul/scaleDen never exceeds scaleMul. For example, (3,4,40) gives 30, while
     * (5,4,40) is capped to 4 and gives 40.
     */
    void setScaling(int scaleNum, int scaleDen, int scaleMul, int anchorX, int anchorY) {
        this.scaleNum = Math.min(scaleNum, scaleDen);
        this.scaleDen = scaleDen;
        this.scaleMul = scaleMul;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
    }

    /**
     * The drawing point is read from position after GameCanvas.setPositionAt receives it with r's
     * origin; r itself is only read.
     */
    void drawAt(Rect r) {
        GameCanvas.setPositionAt(position, r.x, r.y);
        draw(position.x, position.y);
    }

    void drawInRect(Rect r) {
        // Copying into baseRect makes later applyFrame calls offset the hit, attack and body boxes
        // from r.
        baseRect.copyFrom(r);
        drawAt(baseRect);
    }

    /**
     * Only the hit-box bounds are compared, and Rect.intersects counts shared edges as overlap.
     */
    boolean collidesWith(SpriteAnimator other) {
        return bounds.intersects(other.bounds);
    }

    int advanceFrame() {
        // With no sequence or an invalid entry, the animation is marked finished at step -1 and -1
        // is returned.
        if (frameStep < 0 || subFrame < 0) {
            frameLength = 0;
            frameStep = -1;
            subFrame = -1;
            finished = true;
            return subFrame;
        }
        frameStep++;
        // Past the end the step is held on the last entry and finished is set. With 3 entries the
        // steps go 0, 1, 2 and then stay at 2.
        if (frameStep >= frameLength) {
            frameStep--;
            finished = true;
        }
        subFrame = frames.getIndex(animIndex, frameStep);
        applyFrame(subFrame);
        return subFrame;
    }

    public void draw(int x, int y) {
        if (!enabled) {
            return;
        }
        if (type != 9) {
            // Drawing and advancing share one try block, so an exception from drawFrame, such as
            // one from a negative subFrame, also skips the advance.
            try {
                frames.drawFrame(x, y, subFrame, mirrored);
                if (!skipAdvance) {
                    advanceFrame();
                }
            } catch (Exception e) {
            }
        } else {
            // Type 9 skips frames entirely, and skipAdvance has no effect on it.
            GameResources.fillRoundRectAt(x, y, scaleNum * scaleMul / scaleDen, anchorX, anchorY);
        }
    }

    /**
     * Called separately from draw. The default case replays a finished sequence from step 0
     * through setAnimation. Types 2, 6, 7, 9 and 12 stay on their last entry, and type 8 starts
     * over through restart.
     */
    public void update() {
        switch (type) {
            default:
                if (finished) {
                    setAnimation(animIndex);
                }
                break;

            case 2:
            case 6:
            case 7:
            case 9:
            case 12:
                break;

            case 8:
                if (finished) {
                    restart();
                }
                break;
        }
    }

    /**
     * Unlike setAnimation this does not call applyFrame, so the rectangles and bounds keep the
     * last entry's values until the next advanceFrame.
     */
    void restart() {
        frameStep = 0;
        subFrame = frames.getIndex(animIndex, frameStep);
        finished = false;
    }

    /**
     * A negative frame empties bounds and leaves the hit, attack and body fields as they were.
     */
    void applyFrame(int frame) {
        if (frame < 0) {
            resetBounds();
            return;
        }
        hitRects = frames.hitRects[frame];
        // FrameSet's one-element placeholder row gives 1/4 = 0 here, so an empty list counts as 0.
        hitCount = (short) (hitRects.length / 4);
        attackRects = frames.attackRects[frame];
        attackCount = (short) (attackRects.length / 4);
        bodyRects = frames.bodyRects[frame];
        bodyCount = (short) (bodyRects.length / 4);
        
        if (hitCount > 0) {
            short rawX = hitRects[0];
            hitY = baseRect.y + hitRects[1];
            hitW = hitRects[2];
            hitH = hitRects[3];
            // Mirroring reflects the box around baseRect.x. With baseRect.x 100, offset 10 and
            // width 20, the box spans 110 to 130 normally and 70 to 90 when mirrored.
            hitX = mirrored ? baseRect.x - (rawX + hitW) : baseRect.x + rawX;
        }
        // hitX and hitY already include baseRect. When hitCount is 0, the previous frame's values
        // are used.
        bounds.setBounds(hitX, hitY, hitW, hitH);
        // Attack and body boxes are stored in fields but do not feed bounds. Like the hit box,
        // they keep their old values when the group has none.
        if (attackCount > 0) {
            short rawX = attackRects[0];
            attackY = baseRect.y + attackRects[1];
            attackW = attackRects[2];
            attackH = attackRects[3];
            attackX = mirrored ? baseRect.x - (rawX + attackW) : baseRect.x + rawX;
        }
        if (bodyCount > 0) {
            short rawX = bodyRects[0];
            bodyY = baseRect.y + bodyRects[1];
            bodyW = bodyRects[2];
            bodyH = bodyRects[3];
            bodyX = mirrored ? baseRect.x - (rawX + bodyW) : baseRect.x + rawX;
        }
    }
}
