/*
 * Loads a sprite's frame data from a binary stream and draws it. load reads three sections in
 * order: a table of five-short image boxes, then groups of placed parts with their hit, attack and
 * body rectangles, then index sequences that list group numbers, optionally with one flag byte per
 * entry. getIndex and getFlag look up sequence entries and return -1 for positions out of range.
 * drawFrame renders one group by resolving each part's box and passing it to
 * GameResources.drawTransformedImage. load must run before any lookup or draw, since the arrays
 * stay null until then.
 */
import java.io.DataInputStream;

public class FrameSet {

    int frameCount;
    int groupCount;
    int indexCount;

    short[] boxData;

    short[][] partData;
    short[][] indexData;
    byte flagData[][];

    short hitCount;
    short attackCount;
    short bodyCount;

    short[][] hitRects;
    short[][] attackRects;
    short[][] bodyRects;

    boolean hasFlags;
    boolean loaded;

    public FrameSet() {
        this.hasFlags = false;
        this.loaded = false;
    }

    void load(final DataInputStream dis) throws Exception {

        // Each box record is five shorts: image id, source x, source y, width and height, as
        // drawFrame reads them. Box i starts at i*5, and a negative count makes the allocation
        // throw.
        frameCount = dis.readShort();
        boxData = new short[frameCount * 5];
        for (int i = 0; i < frameCount; i++) {
            boxData[i * 5] = dis.readShort();
            boxData[i * 5 + 1] = dis.readShort();
            boxData[i * 5 + 2] = dis.readShort();
            boxData[i * 5 + 3] = dis.readShort();
            boxData[i * 5 + 4] = dis.readShort();
        }

        // One entry per group; the four arrays are filled together, so group j gets its parts and
        // all three rectangle lists.
        groupCount = dis.readShort();

        partData = new short[groupCount][];
        hitRects = new short[groupCount][];
        attackRects = new short[groupCount][];
        bodyRects = new short[groupCount][];

        for (int j = 0; j < groupCount; j++) {
            short partCount = dis.readShort();
            // Each part is four shorts: a box index, an x offset, a y offset and a flags word that
            // drawFrame passes on.
            partData[j] = new short[partCount * 4];

            for (int x = 0; x < partCount; ++x) {

                partData[j][x * 4] = dis.readShort();
                partData[j][x * 4 + 1] = dis.readShort();
                partData[j][x * 4 + 2] = dis.readShort();
                partData[j][x * 4 + 3] = dis.readShort();

            }

            // hitCount, attackCount and bodyCount are overwritten for each group, so after load
            // they hold the last group's values.
            hitCount = dis.readShort();

            // An empty list gets a one-element row rather than none. SpriteAnimator divides the
            // length by 4, so 1/4 yields a count of 0 while the row stays non-null.
            if (hitCount == 0) {
                this.hitRects[j] = new short[1];
            } else {
                this.hitRects[j] = new short[hitCount * 4];

            }
            for (int k = 0; k < hitCount; ++k) {

                for (int x = 0; x < 4; ++x) {
                    this.hitRects[j][k * 4 + x] = dis.readShort();
                }
            }

            attackCount = dis.readShort();

            if (attackCount == 0) {
                this.attackRects[j] = new short[1];
            } else {
                this.attackRects[j] = new short[attackCount * 4];
            }

            for (int l = 0; l < attackCount; ++l) {
                for (int y = 0; y < 4; ++y) {

                    this.attackRects[j][l * 4 + y] = dis.readShort();
                }
            }

            bodyCount = dis.readShort();

            if (bodyCount == 0) {
                this.bodyRects[j] = new short[1];
            } else {
                this.bodyRects[j] = new short[bodyCount * 4];
            }

            for (int m = 0; m < bodyCount; ++m) {
                for (int n = 0; n < 4; ++n) {
                    this.bodyRects[j][m * 4 + n] = dis.readShort();
                }
            }
        }

        // The index section ends the stream; hasFlags decides whether a flag table is read
        // alongside it.
        indexCount = dis.readShort();
        this.hasFlags = dis.readBoolean();
        indexData = new short[indexCount][];

        if (this.hasFlags) {
            this.flagData = new byte[indexCount][];
        }

        for (int i = 0; i < indexCount; ++i) {

            // Stream order for each sequence is the length, then that many shorts, then that many
            // flag bytes when hasFlags is set.
            final short len = dis.readShort();
            indexData[i] = new short[len];

            if (this.hasFlags) {
                this.flagData[i] = new byte[len];
            }

            for (int j = 0; j < len; ++j) {
                indexData[i][j] = dis.readShort();
            }
            if (this.hasFlags) {
                for (int k = 0; k < len; ++k) {
                    this.flagData[i][k] = dis.readByte();
                }
            }
        }
    }

    /**
     * Returns entry j of sequence i, which SpriteAnimator uses as a group number for drawFrame and
     * the rectangle lists. Any i or j out of range gives -1.
     */
    public int getIndex(int i, int j) {
        if ((i >= 0) && (i < indexCount)) {
            if ((j >= 0) && (j < indexData[i].length)) {
                return indexData[i][j];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Bounds are checked against indexData because each flag row has the same length. Without a
     * flag table every valid entry reports 1, and -1 marks an invalid position.
     */
    public int getFlag(int i, int j) {
        if ((i >= 0) && (i < indexCount)) {
            if ((j >= 0) && (j < indexData[i].length)) {
                if (this.hasFlags) {
                    return this.flagData[i][j];
                }
                return 1;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    int toggleLowBit(int i) {
        // Bit 0 is set when it was clear and cleared when it was set; the other bits stay.
        return i & 0xFFFFFFFE | i ^ 0x1;
    }

    /**
     * frame selects a group in partData; mirrored and each part's flags are passed through
     * unchanged.
     */
    public void drawFrame(int x, int y, int frame, boolean mirrored) throws Exception {
        short[] parts = partData[frame];

        for (int j = 0; j < parts.length; j += 4) {
            // Masking with 0xffff reads the stored shorts as unsigned, so values 32768 to 65535
            // stay positive instead of turning negative.
            int boxIndex = parts[j] & 0xffff;
            short partX = parts[j + 1];
            short partY = parts[j + 2];
            short partFlags = parts[j + 3];

            int imageId = boxData[boxIndex * 5] & 0xffff;
            int boxX = boxData[boxIndex * 5 + 1] & 0xffff;
            int boxY = boxData[boxIndex * 5 + 2] & 0xffff;

            int boxW = boxData[boxIndex * 5 + 3] & 0xffff;
            int boxH = boxData[boxIndex * 5 + 4] & 0xffff;

            GameResources.drawTransformedImage(x, y, partX, partY, boxX, boxY, boxW, boxH, partFlags, imageId, mirrored);
        }

    }
}
