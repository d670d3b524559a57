/*
 * Static helpers for a game's drawing, text, assets and save data. The rectangle and text helpers
 * draw in one of two coordinate modes chosen by setDrawMode: mode 1 uses coordinates as given, and
 * mode 2 shifts them by GameCanvas.SCREEN_RECT. The loaders read bundled resource files through
 * the shared _stream. They fill the string tables, the image array with recolored variants, and
 * the animation frame sets that getString, drawWrappedText and drawTransformedImage later read, so
 * each loader must run before its reader. Wrapped text is paged through per-slot state in
 * _textSlots. saveOrLoadGame serializes player, script and flag state to the first record of a
 * record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameResources {
    /**
     * The switches below test the literals 1 and 2, which match these constants; any other
     * _drawMode makes the rectangle helpers set the color and draw nothing.
     */
    static final int DRAW_MODE_IMMEDIATE = 1;
    static final int DRAW_MODE_BUFFERED = 2;

    /**
     * The code here reads index 4 as the screen clip width, 5 as the screen clip height, 6 as one
     * character cell width and 7 as one line height.
     */
    static int[] screenInfo = new int[50];
    static boolean[] flags = new boolean[30];
    static char[] hintChars = new char[]{'\u8bf7', '\u6309', '\u5de6', '\u8f6f', '\u952e', '\u7ee7', '\u7eed'};
    /**
     * Scratch buffer shared by getString and getAltString; each call clears it before filling it,
     * so it holds only the latest lookup.
     */
    static StringBuffer _textBuffer = new StringBuffer();
    static StringBuffer _secondStory = new StringBuffer();
    static StringBuffer _firstStory = new StringBuffer();
    static StringBuffer labelBuffer = new StringBuffer();
    static StringBuffer _messageText = new StringBuffer();
    /**
     * Holds the text of slot 2 only; initTextSlot fills it and resetTextSlot clears it.
     */
    static StringBuffer _pageText = new StringBuffer();
    static StringBuffer _entryLabel = new StringBuffer();

    static int _drawMode;
    static Font font;
    static Font largeFont;
    /**
     * Every loader and the save loader reuse this single stream field, so two loads must never
     * overlap.
     */
    static DataInputStream _stream;
    static ByteArrayInputStream _byteStream;
    static DataOutputStream _outputStream;
    static ByteArrayOutputStream _byteOutputStream;
    static Random random;

    /**
     * Each table keeps all strings in one char array; the offsets array has count + 1 entries, and
     * string i spans offsets[i] up to offsets[i + 1].
     */
    static char[] _altTextChars;
    static char[] _textChars;
    /**
     * Offsets are shorts, so table positions are only meaningful up to 32767 chars.
     */
    static short[] _altTextOffsets;
    static short[] _textOffsets;
    static int _textCount;
    static int _altTextCount;
    /**
     * Three text slots with ten ints of state each; _pageLengths keeps one consumed count per
     * page, so a slot's page index must stay below 10.
     */
    static int[][] _textSlots = new int[3][10];
    static int[][] _pageLengths = new int[3][10];
    static Image[] _images;
    static int _imageCount;

    /**
     * Index 0 of each variant array is the decoded image, and the higher indices are recolored
     * copies made by loadImages.
     */
    static Image[] _image32Variants;
    static Image[] _image34Variants;
    static Image[] _image29Variants;
    static Image[] _image28Variants;
    /**
     * Together with PNG_IEND_CHUNK this wraps each stored payload: 8 bytes go in front and 12
     * bytes go behind.
     */
    static byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    static byte[] PNG_IEND_CHUNK = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    static RecordStore _recordStore;
    /**
     * Set true after a save or when a record exists to load, and set false when a load finds no
     * record.
     */
    static boolean _autoSaveDone = false;
    /**
     * A load reads into this field the int that a save writes from _money.
     */
    static int _loadedSaveTag;

    /**
     * Each FrameSet array is filled by loadAnimations with its count field beside it.
     */
    static FrameSet[] _idleFrames;
    static int _idleFrameCount;
    static FrameSet[] _runFrames;
    static int _runFrameCount;
    static FrameSet[] _attackFrames;
    static int _attackFrameCount;
    static FrameSet[] _damageFrames;
    static int _damageFrameCount;
    static FrameSet[] _slideFrames;
    static int _slideFrameCount;
    static FrameSet[] _jumpFrames;
    static int _jumpFrameCount;
    static FrameSet[] _deathFrames;
    static int _deathFrameCount;
    static FrameSet[] _blockFrames;
    static int _blockFrameCount;
    static FrameSet[] _riseFrames;
    static int _riseFrameCount;
    static FrameSet[] _dropFrames;
    static int _dropFrameCount;
    static FrameSet[] _speakFrames;
    static int _speakFrameCount;
    static FrameSet[] _lookFrames;
    static int _lookFrameCount;
    static FrameSet[] _readyFrames;
    static int _readyFrameCount;

    static void setDrawMode(int mode) {
        _drawMode = mode;
    }

    /**
     * Opens a resource by absolute path from the application's jar, using the class of a String
     * literal as the lookup anchor.
     */
    static DataInputStream openStream(String resourcePath) {
        return new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
    }

    /**
     * Shifting left and then unsigned right by one clears the sign bit, so the result is in [0,
     * bound). Example: nextInt() = -5 becomes 2147483643, and % 10 gives 3. A bound of 0 throws
     * ArithmeticException.
     */
    static int randomBelow(int bound) {
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * The remainder keeps the sign of nextInt(), so the result lies in (-bound, bound). Example:
     * -7 % 5 = -2.
     */
    static int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Converts a center to a top-left corner with integer halves; for w = 5 the left edge is cx -
     * 2.
     */
    static boolean isPointInRectCentered(int px, int py, int cx, int cy, int w, int h) {
        return isPointInRect(px, py, cx - w / 2, cy - h / 2, w, h);
    }

    /**
     * Comparisons are strict, so a point on an edge counts as outside. With x = 0 and w = 10, only
     * px from 1 to 9 passes.
     */
    static boolean isPointInRect(int px, int py, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        if (px <= x || px >= x + w || py <= y || py >= y + h) {
            return false;
        }
        return true;
    }

    static boolean rectsOverlapCentered(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return rectsOverlap(ax - aw / 2, ay - ah / 2, aw, ah, bx - bw / 2, by - bh / 2, bw, bh);
    }

    /**
     * Comparisons are non-strict, so rectangles that only touch count as overlapping. With a at x
     * = 0, w = 10 and b at x = 10, ax + aw < bx is false.
     */
    static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax + aw < bx || bx + bw < ax || ay + ah < by || by + bh < ay) {
            return false;
        }
        return true;
    }

    /**
     * Components are not masked and must each be 0 to 255. Example: (255, 128, 0) gives 16744448.
     */
    static int packRgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Corner arcs are 2 px. In mode 2 the box is shifted by SCREEN_RECT, the same as in every
     * helper below.
     */
    static void fillRoundRectAt(int x, int y, int w, int h, int color) {
        GameCanvas.g_graphics.setColor(color);
        switch (_drawMode) {
            case 1:
                GameCanvas.g_graphics.fillRoundRect(x, y, w, h, 2, 2);
                break;
            case 2:
                GameCanvas.g_graphics.fillRoundRect(GameCanvas.SCREEN_RECT.x + x, GameCanvas.SCREEN_RECT.y + y, w, h, 2, 2);
                break;
        }
    }

    static void drawRoundRectAt(int x, int y, int w, int h, int color) {
        GameCanvas.g_graphics.setColor(color);
        switch (_drawMode) {
            case 1:
                GameCanvas.g_graphics.drawRoundRect(x, y, w, h, 2, 2);
                break;
            case 2:
                GameCanvas.g_graphics.drawRoundRect(GameCanvas.SCREEN_RECT.x + x, GameCanvas.SCREEN_RECT.y + y, w, h, 2, 2);
                break;
        }
    }

    static void fillRectAt(int x, int y, int w, int h, int color) {
        GameCanvas.g_graphics.setColor(color);
        switch (_drawMode) {
            case 1:
                GameCanvas.g_graphics.fillRect(x, y, w, h);
                break;
            case 2:
                GameCanvas.g_graphics.fillRect(GameCanvas.SCREEN_RECT.x + x, GameCanvas.SCREEN_RECT.y + y, w, h);
                break;
        }
    }

    static void drawRectAt(int x, int y, int w, int h, int color) {
        GameCanvas.g_graphics.setColor(color);
        switch (_drawMode) {
            case 1:
                GameCanvas.g_graphics.drawRect(x, y, w, h);
                break;
            case 2:
                GameCanvas.g_graphics.drawRect(GameCanvas.SCREEN_RECT.x + x, GameCanvas.SCREEN_RECT.y + y, w, h);
                break;
        }
    }

    /**
     * The two edge colors swap between the pressed and raised states, so the shading of the border
     * flips. The rectangles span x to x + w, one pixel past w, which matches the right and bottom
     * lines drawn at x + w and y + h.
     */
    static void drawBevelBox(Graphics g, int x, int y, int w, int h, boolean pressed) {
        if (pressed) {
            g.setColor(11184810);
            g.fillRect(x, y, w, h);
            g.setColor(4210752);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.drawRect(x, y, w, h);
            g.setColor(14803425);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
            g.drawLine(x + w, y, x + w, y + h);
            g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x, y + h, x + w, y + h);
            return;
        }
        g.setColor(12500670);
        g.fillRect(x, y, w, h);
        g.setColor(14803425);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.drawRect(x, y, w, h);
        g.setColor(4210752);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
        g.drawLine(x + w, y, x + w, y + h);
        g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x, y + h, x + w, y + h);
    }

    /**
     * Width is one cell per label char plus one spare cell; a 2-char label with 12 px cells gives
     * 36. Position 1 anchors the box to the left screen edge, position 2 to the right, and any
     * other value draws nothing. The box runs from one line height plus 4 above the bottom down to
     * the bottom. The text starts half a cell in and 2 px below the box top, always in mode 1
     * coordinates.
     */
    static void drawSoftKeyButton(Graphics g, int position, String label, boolean pressed) {
        int w = (label.length() + 1) * screenInfo[6];
        switch (position) {
            case 1:
                drawBevelBox(g, 0, screenInfo[5] - screenInfo[7] - 4, w, screenInfo[7] + 4, pressed);
                g.setColor(0);
                drawOutlinedText(g, label, screenInfo[6] / 2, (screenInfo[5] - screenInfo[7]) - 2, 0, Constants.COLOR_RED, Constants.COLOR_YELLOW, 1);
                return;
            case 2:
                drawBevelBox(g, screenInfo[4] - w, screenInfo[5] - screenInfo[7] - 4, w, screenInfo[7] + 4, pressed);
                g.setColor(0);
                drawOutlinedText(g, label, (screenInfo[4] - w) + (screenInfo[6] / 2), (screenInfo[5] - screenInfo[7]) - 2, 0, Constants.COLOR_RED, Constants.COLOR_YELLOW, 1);
                return;
            default:
                return;
        }
    }

    /**
     * The drawMode parameter, not _drawMode, decides whether SCREEN_RECT is added.
     */
    static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int drawMode) {
        if (drawMode == 2) {
            x += GameCanvas.SCREEN_RECT.x;
            y += GameCanvas.SCREEN_RECT.y;
        }
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws eight copies shifted one pixel in each direction in the outline color, then the main
     * copy last so it sits on top.
     */
    static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor, int drawMode) {
        if (drawMode == 2) {
            x += GameCanvas.SCREEN_RECT.x;
            y += GameCanvas.SCREEN_RECT.y;
        }
        g.setColor(outlineColor);
        g.setFont(font);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Reads t.dat in this order: two short-prefixed char runs into _firstStory and _secondStory,
     * then two string tables. Each table is an int entry count, an int total char count, and
     * entries stored as an unsigned short length plus chars. Any failure is swallowed and leaves
     * the tables partly filled.
     */
    static void loadTextTables() {
        try {
            _stream = openStream("/res/date/t.dat");
            // Run lengths here are signed shorts; a negative value reads no chars.
            int count = _stream.readShort();
            _firstStory.delete(0, _firstStory.length());
            for (int i = 0; i < count; i++) {
                _firstStory.append(_stream.readChar());
            }
            count = _stream.readShort();
            _secondStory.delete(0, _secondStory.length());
            for (int i = 0; i < count; i++) {
                _secondStory.append(_stream.readChar());
            }
            _textCount = _stream.readInt();
            count = _stream.readInt();

            // One extra offset slot lets the loop write offsets[i + 1] as the end of string i. The
            // total char count read just before must cover the sum of all entry lengths.
            _textOffsets = new short[_textCount + 1];
            _textOffsets[0] = 0;
            _textChars = new char[count];
            for (int i = 0; i < _textCount; i++) {
                // Masking makes each entry length unsigned, from 0 to 65535.
                count = _stream.readShort() & 65535;
                for (int j = 0; j < count; j++) {
                    _textChars[_textOffsets[i] + j] = _stream.readChar();
                }
                _textOffsets[i + 1] = (short) (_textOffsets[i] + count);
            }

            // The alternate table repeats the same layout: count, total chars, then
            // length-prefixed entries.
            _altTextCount = _stream.readInt();
            count = _stream.readInt();

            _altTextOffsets = new short[_altTextCount + 1];
            _altTextOffsets[0] = 0;
            _altTextChars = new char[count];
            for (int i = 0; i < _altTextCount; i++) {
                count = _stream.readShort() & 65535;
                for (int j = 0; j < count; j++) {
                    _altTextChars[_altTextOffsets[i] + j] = _stream.readChar();
                }
                _altTextOffsets[i + 1] = (short) (_altTextOffsets[i] + count);
            }
            _stream.close();
            _stream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string for a negative index; any index from _textCount upward runs past the
     * offsets. Example: offsets {0, 3, 7} with index 1 copies chars 3 to 6.
     */
    static String getString(int index) {
        _textBuffer.delete(0, _textBuffer.length());
        if (index < 0) {
            return _textBuffer.toString();
        }
        for (int i = _textOffsets[index]; i < _textOffsets[index + 1]; i++) {
            _textBuffer.append(_textChars[i]);
        }
        return _textBuffer.toString();
    }

    /**
     * Same lookup as getString over the alternate table, sharing the same scratch buffer.
     */
    static String getAltString(int index) {
        _textBuffer.delete(0, _textBuffer.length());
        if (index < 0) {
            return _textBuffer.toString();
        }
        for (int i = _altTextOffsets[index]; i < _altTextOffsets[index + 1]; i++) {
            _textBuffer.append(_altTextChars[i]);
        }
        return _textBuffer.toString();
    }

    static void setText(StringBuffer buffer, String text) {
        buffer.delete(0, buffer.length());
        buffer.append(text);
    }

    static void setTextFromBuffer(StringBuffer target, StringBuffer source) {
        setText(target, source.toString());
    }

    /**
     * Per-slot state in _textSlots holds: 0 is the total length, 1 is the start char of the
     * current page, 2 is the chars consumed on the page, 3 and 4 are the horizontal and vertical
     * padding, 5 and 6 are the pen x and y, 7 is the page index, and 8 is the current char width.
     * _pageLengths records each page's consumed count. Only slot 2 stores its text in
     * _pageText.
     */
    static void initTextSlot(String text, int x, int y, int w, int h, int slot) {
        // Other slots keep only positions, and the caller must pass the matching buffer to
        // drawWrappedText.
        if (slot == 2) {
            setText(_pageText, text);
        }
        _textSlots[slot][0] = text.length();
        _textSlots[slot][1] = 0;
        _textSlots[slot][2] = 0;
        // The width left over after whole character cells is halved to center the text grid.
        // Example: w = 100 with 12 px cells leaves 4, so the padding is 2.
        _textSlots[slot][3] = (w % screenInfo[6]) / 2;
        _textSlots[slot][4] = (h % screenInfo[7]) / 2;
        _textSlots[slot][5] = _textSlots[slot][3] + x;
        _textSlots[slot][6] = _textSlots[slot][4] + y;
        // Index 8 and the old _pageLengths entries are not reset; drawWrappedText overwrites the
        // entry for the current page when it draws.
        _textSlots[slot][7] = 0;
    }

    /**
     * A slot is done when the current page's consumed count reaches the end. This relies on
     * drawWrappedText having filled _pageLengths for the current page.
     */
    static boolean isTextSlotDone(int slot) {
        return _textSlots[slot][1] + _pageLengths[slot][_textSlots[slot][7]] >= _textSlots[slot][0];
    }

    /**
     * Moves the page start forward by the count the current page consumed and steps the page
     * index, keeping earlier counts for rewinding. Example: 50 chars with 20 on page 0 gives start
     * 20 on page 1.
     */
    static boolean advanceTextSlot(int slot) {
        if (isTextSlotDone(slot)) {
            return false;
        }
        _textSlots[slot][1] = _textSlots[slot][1] + _pageLengths[slot][_textSlots[slot][7]];
        _textSlots[slot][7]++;
        return true;
    }

    /**
     * Steps the page index back first, then subtracts that page's recorded count, clamping both at
     * 0.
     */
    static boolean rewindTextSlot(int slot) {
        if (_textSlots[slot][7] == 0) {
            return false;
        }
        _textSlots[slot][7] = Math.max(_textSlots[slot][7] - 1, 0);
        _textSlots[slot][1] = Math.max(_textSlots[slot][1] - _pageLengths[slot][_textSlots[slot][7]], 0);
        return true;
    }

    /**
     * A zero length makes drawWrappedText draw only the box, and isTextSlotDone then returns true.
     */
    static void resetTextSlot(int slot) {
        if (slot == 2) {
            _pageText.delete(0, _pageText.length());
        }
        _textSlots[slot][0] = 0;
    }

    static void drawWrappedText(Graphics g, StringBuffer text, int x, int y, int w, int h, int color, int bgColor, int slot) {
        if (_drawMode == 2) {
            x += GameCanvas.SCREEN_RECT.x;
            y += GameCanvas.SCREEN_RECT.y;
        }

        // The clip is reset to the full screen so that a clip left by an earlier image draw cannot
        // cut off the box.
        g.setClip(0, 0, screenInfo[4], screenInfo[5]);
        g.setColor(bgColor);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(color);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setFont(font);
        // The pen restarts at the box corner plus padding on every call, so each frame redraws the
        // current page from its start char.
        _textSlots[slot][2] = 0;
        _textSlots[slot][5] = x + _textSlots[slot][3];
        _textSlots[slot][6] = y + _textSlots[slot][4];
        for (int i = _textSlots[slot][1]; i < _textSlots[slot][0]; i++) {
            char ch = text.charAt(i);
            _textSlots[slot][8] = font.charWidth(ch);

            // A new line is needed when the next glyph would cross the right edge, or when the
            // char is '^', which forces a break.
            if ((_textSlots[slot][5] > (x + w) - _textSlots[slot][8]) || ch == '^') {
                // The listed punctuation codes never start a new line; when they overflow, the
                // else branch counts them and advances the pen without drawing them.
                if (ch != ',' && ch != 65292 && ch != '!' && ch != 65281 && ch != '.' && ch != 12290 && ch != ')') {
                    // A '^' at the very start of a line is consumed without adding an empty line.
                    if (ch == '^' && _textSlots[slot][5] == x + _textSlots[slot][3]) {
                        _textSlots[slot][2]++;
                    } else {
                        // Stops when a further line would not fit below this one; the char is left
                        // uncounted, so the next page starts with it. Example: h = 60 with 16 px
                        // lines gives padding 6 and lines at 6, 22 and 38, then 38 + 32 = 70 > 60
                        // stops.
                        if (_textSlots[slot][6] + (screenInfo[7] * 2) > y + h) {
                            break;
                        }
                        _textSlots[slot][5] = x + _textSlots[slot][3];
                        _textSlots[slot][6] = _textSlots[slot][6] + screenInfo[7];
                        // '^' and '_' are consumed at the line break without being drawn; any
                        // other char is drawn first on the new line.
                        if (ch == '^' || ch == '_') {
                            _textSlots[slot][2]++;
                        } else {
                            g.drawChar(ch, _textSlots[slot][5], _textSlots[slot][6], Graphics.TOP | Graphics.LEFT);
                            _textSlots[slot][5] = _textSlots[slot][5] + _textSlots[slot][8];
                            _textSlots[slot][2]++;
                        }
                    }
                } else {
                    _textSlots[slot][5] = _textSlots[slot][5] + _textSlots[slot][8];
                    _textSlots[slot][2]++;
                }
            } else if (ch != '_') {
                // Punctuation at the start of a line is counted but not drawn
                if (!((_textSlots[slot][5] == x + _textSlots[slot][3]) && (ch == ',' || ch == 65292 || ch == '!' || ch == 65281 || ch == '\u3002' || ch == '.'))) {
                    g.drawChar(ch, _textSlots[slot][5], _textSlots[slot][6], Graphics.TOP | Graphics.LEFT);
                    _textSlots[slot][5] = _textSlots[slot][5] + _textSlots[slot][8];
                }
                _textSlots[slot][2]++;
            } else {
                // '_' outside a break draws nothing and advances the pen by one full cell, acting
                // as a fixed-width space.
                _textSlots[slot][5] = _textSlots[slot][5] + screenInfo[6];
                _textSlots[slot][2]++;
            }
        }
        // Stores how many chars this page consumed, which isTextSlotDone, advanceTextSlot and
        // rewindTextSlot depend on.
        _pageLengths[slot][_textSlots[slot][7]] = _textSlots[slot][2];
    }

    /**
     * The last row of the source is a palette strip: colorCount entries per row index. Row rowA
     * supplies the colors to match and row rowB the replacements. With colorCount 6 and rowB 2,
     * the replacements are columns 12 to 17 of the last row. The strip must be at least colorCount
     * * (highest row + 1) pixels wide.
     */
    static Image recolorImage(Image source, int rowA, int rowB, int colorCount) {
        short[] colorsA = new short[colorCount];
        short[] colorsB = new short[colorCount];
        int width = source.getWidth();
        int height = source.getHeight();
        short[] pixels = new short[width * height];
        Image image = DirectUtils.createImage(width, height, 0);
        DirectGraphics dg = DirectUtils.getDirectGraphics(image.getGraphics());
        dg.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        // Pixels are read as 16-bit ARGB 4444, so the alpha is the top nibble.
        dg.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
        for (int i = 0; i < colorCount; i++) {
            colorsA[i] = pixels[(width * (height - 1)) + (colorCount * rowA) + i];
            colorsB[i] = pixels[(width * (height - 1)) + (colorCount * rowB) + i];
        }
        // The last row is excluded, so the palette strip stays unchanged in the output.
        int end = pixels.length - width;
        for (int i = 0; i < end; i++) {
            // Pixels with an alpha nibble below 4 become fully transparent. Other pixels are
            // matched on the whole 16-bit value, alpha included, and the replacement has its alpha
            // forced to full.
            if (((pixels[i] >> 12) & 15) >= 4) {
                int j = 0;
                while (j < colorCount) {
                    if (pixels[i] == colorsA[j]) {
                        pixels[i] = (short) (colorsB[j] | 61440);
                        break;
                    }
                    j++;
                }
            } else {
                pixels[i] = 0;
            }
        }
        dg.drawPixels(pixels, true, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        return image;
    }

    /**
     * Compares the blue, green and red channels separately and ignores alpha. Example: (10, 20,
     * 30) against (12, 25, 30) with threshold 4 fails on the green difference of 5.
     */
    static boolean isColorClose(int a, int b, int threshold) {
        if (Math.abs((a & 255) - (b & 255)) > threshold) {
            return false;
        }
        if (Math.abs(((a >> 8) & 255) - ((b >> 8) & 255)) > threshold) {
            return false;
        }
        return Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) <= threshold;
    }

    static void loadImages() {
        try {
            _stream = openStream("/res/date/p.dat");
            _imageCount = _stream.readInt();
            // The arrays are created only on the first call, so later calls assume the same image
            // count.
            if (_images == null) {
                _images = new Image[_imageCount];
                _image32Variants = new Image[6];
                _image34Variants = new Image[2];
                _image29Variants = new Image[2];
                _image28Variants = new Image[2];
            }
            // Skips a table of one int per image that this loader does not use.
            _stream.skipBytes(_imageCount * 4);
            for (int i = 0; i < _imageCount; i++) {
                int size = _stream.readInt();
                // 20 bytes is the 8-byte prefix plus the 12-byte suffix around the payload.
                byte[] data = new byte[size + 20];
                System.arraycopy(PNG_SIGNATURE, 0, data, 0, 8);
                // The payload goes between the fixed prefix and suffix.
                _stream.readFully(data, 8, size);
                System.arraycopy(PNG_IEND_CHUNK, 0, data, size + 8, 12);
                // Images 28, 29, 32 and 34 also get palette-swapped copies; the last argument is
                // the palette width each one's strip uses. The unmodified image still goes in
                // _images.
                switch (i) {
                    case 28:
                        _image28Variants[0] = Image.createImage(data, 0, data.length);
                        _image28Variants[1] = recolorImage(_image28Variants[0], 0, 1, 14);
                        _images[28] = _image28Variants[0];
                        break;
                    case 29:
                        _image29Variants[0] = Image.createImage(data, 0, data.length);
                        _image29Variants[1] = recolorImage(_image29Variants[0], 0, 1, 12);
                        _images[29] = _image29Variants[0];
                        break;
                    case 32:
                        _image32Variants[0] = Image.createImage(data, 0, data.length);
                        _image32Variants[1] = recolorImage(_image32Variants[0], 0, 1, 6);
                        _image32Variants[2] = recolorImage(_image32Variants[0], 0, 2, 6);
                        _image32Variants[3] = recolorImage(_image32Variants[0], 0, 3, 6);
                        _image32Variants[4] = recolorImage(_image32Variants[0], 0, 4, 6);
                        _image32Variants[5] = recolorImage(_image32Variants[0], 0, 5, 6);
                        _images[32] = _image32Variants[0];
                        break;
                    case 34:
                        _image34Variants[0] = Image.createImage(data, 0, data.length);
                        _image34Variants[1] = recolorImage(_image34Variants[0], 0, 1, 16);
                        _images[34] = _image34Variants[0];
                        break;
                    default:
                        _images[i] = Image.createImage(data, 0, data.length);
                        break;
                }
            }
            _stream.close();
            _stream = null;
        } catch (Exception e) {
        }
    }

    static void saveOrLoadGame(boolean save) {
        RecordStore store = null;
        try {
            // The store is created if it is missing. Only the first record of the enumeration is
            // used, for both saving and loading.
            store = RecordStore.openRecordStore("Shenfasoft", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                Hero player = GameCanvas.INSTANCE.player;
                _byteOutputStream = new ByteArrayOutputStream();
                _outputStream = new DataOutputStream(_byteOutputStream);
                // The layout written here must match the read order in the load branch field for
                // field: bytes, ints, four short arrays, script state, then flags.
                _outputStream.writeByte(GameCanvas.INSTANCE._stage);
                _outputStream.writeByte(GameCanvas.INSTANCE.areaKind);
                _outputStream.writeInt(GameCanvas.INSTANCE._money);
                _outputStream.writeInt(GameCanvas.view.x);
                _outputStream.writeInt(GameCanvas.view.y);
                _outputStream.writeInt(player.anchor.x);
                _outputStream.writeInt(player.anchor.y);
                _outputStream.writeInt(player.facing);
                _outputStream.writeInt(player.animIndex);
                _outputStream.writeInt(Hero.level);
                _outputStream.writeInt(player.energy);
                _outputStream.writeInt(Hero.ammo);
                _outputStream.writeInt(Hero.xp);
                _outputStream.writeInt(Hero.power);
                _outputStream.writeInt(Hero.defense);
                _outputStream.writeInt(Hero.spread);
                for (int i = 0; i < 15; i++) {
                    _outputStream.writeShort(Hero.itemCounts[i]);
                }
                for (int i = 0; i < 7; i++) {
                    _outputStream.writeShort(Hero.skillSlots[i]);
                }
                for (int i = 0; i < 5; i++) {
                    _outputStream.writeShort(Hero.slotStates[i]);
                }
                for (int i = 0; i < 6; i++) {
                    _outputStream.writeShort(Hero.itemStates[i]);
                }
                _outputStream.writeShort(Config.scriptIndex);
                _outputStream.writeShort(Config.pc);
                // The stack depth is written as one byte, followed by entries from the top index
                // down to 0; the load writes back to the same indices.
                short bufferLength = Config.stackDepth;
                _outputStream.writeByte(bufferLength);
                while (bufferLength > 0) {
                    bufferLength--;
                    _outputStream.writeShort(Config.callStack[bufferLength][0]);
                    _outputStream.writeShort(Config.callStack[bufferLength][1]);
                }
                // The flag count is not stored, so _flagCount must be the same when the game
                // loads.
                for (int i = 0; i < GameCanvas.INSTANCE._flagCount; i++) {
                    _outputStream.writeByte(GameCanvas.INSTANCE._flags[i]);
                }
                byte[] data = _byteOutputStream.toByteArray();
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                _autoSaveDone = true;
                _byteOutputStream.close();
                _outputStream.close();
                _byteOutputStream = null;
                _outputStream = null;
                data = null;
            } else if (enumeration.hasNextElement()) {
                _autoSaveDone = true;
                byte[] record = store.getRecord(enumeration.nextRecordId());
                _byteStream = new ByteArrayInputStream(record);
                _stream = new DataInputStream(_byteStream);
                GameCanvas.INSTANCE._stage = _stream.readByte();
                GameCanvas.INSTANCE.areaKind = _stream.readByte();
                _loadedSaveTag = _stream.readInt();
                GameCanvas.view.x = _stream.readInt();
                GameCanvas.view.y = _stream.readInt();
                // A Hero is created if none exists, and resetStance runs before the saved position
                // and facing overwrite its fields.
                if (GameCanvas.INSTANCE.player == null) {
                    GameCanvas.INSTANCE.player = new Hero(1, 0);
                }
                GameCanvas.INSTANCE.player.resetStance();
                GameCanvas.INSTANCE.player.anchor.x = _stream.readInt();
                GameCanvas.INSTANCE.player.anchor.y = _stream.readInt();
                GameCanvas.INSTANCE.player.facing = _stream.readInt();
                GameCanvas.INSTANCE.player.animIndex = _stream.readInt();
                // Levels below 4 are raised to 4; a saved level of 2 loads as 4. applyLevel then
                // runs before energy is restored.
                Hero.level = Math.max(4, _stream.readInt());
                GameCanvas.INSTANCE.player.applyLevel(Hero.level);
                GameCanvas.INSTANCE.player.energy = _stream.readInt();
                Hero.ammo = _stream.readInt();
                Hero.xp = _stream.readInt();
                Hero.power = _stream.readInt();
                Hero.defense = _stream.readInt();
                Hero.spread = _stream.readInt();
                for (int i = 0; i < 15; i++) {
                    Hero.itemCounts[i] = _stream.readShort();
                }
                for (int i = 0; i < 7; i++) {
                    Hero.skillSlots[i] = _stream.readShort();
                }
                for (int i = 0; i < 5; i++) {
                    Hero.slotStates[i] = _stream.readShort();
                }
                for (int i = 0; i < 6; i++) {
                    Hero.itemStates[i] = _stream.readShort();
                }
                // These run after the four item and skill arrays are read and before the script
                // state.
                GameCanvas.INSTANCE.player.refreshOwned();
                GameCanvas.INSTANCE.player.rebuildEntries();
                Config.scriptIndex = _stream.readShort();
                Config.pc = _stream.readShort();
                short bufferLength = _stream.readByte();
                Config.stackDepth = (byte) bufferLength;
                while (bufferLength > 0) {
                    bufferLength--;
                    Config.callStack[bufferLength][0] = _stream.readShort();
                    Config.callStack[bufferLength][1] = _stream.readShort();
                }
                for (int i = 0; i < GameCanvas.INSTANCE._flagCount; i++) {
                    GameCanvas.INSTANCE._flags[i] = _stream.readByte();
                }
            } else {
                _autoSaveDone = false;
            }
            enumeration.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing is in its own try so that the store is still closed after a failure in the read
        // or write block.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Load animation definitions from the compiled asset file.
     */
    public static void loadAnimations() {
        try {
            // Groups must be read in the file's order (idle, run, attack, damage, death, block,
            // jump, rise, speak, look, ready, drop, slide), which differs from the field order.
            // Each count is an unsigned short.
            _stream = openStream("/res/date/animation.dat");

            _idleFrameCount = _stream.readUnsignedShort();
            _idleFrames = new FrameSet[_idleFrameCount];
            for (int i = 0; i < _idleFrameCount; i++) {
                _idleFrames[i] = new FrameSet();
                _idleFrames[i].load(_stream);
            }

            _runFrameCount = _stream.readUnsignedShort();
            _runFrames = new FrameSet[_runFrameCount];
            for (int i = 0; i < _runFrameCount; i++) {
                _runFrames[i] = new FrameSet();
                _runFrames[i].load(_stream);
            }

            _attackFrameCount = _stream.readUnsignedShort();
            _attackFrames = new FrameSet[_attackFrameCount];
            for (int i = 0; i < _attackFrameCount; i++) {
                _attackFrames[i] = new FrameSet();
                _attackFrames[i].load(_stream);
            }

            _damageFrameCount = _stream.readUnsignedShort();
            _damageFrames = new FrameSet[_damageFrameCount];
            for (int i = 0; i < _damageFrameCount; i++) {
                _damageFrames[i] = new FrameSet();
                _damageFrames[i].load(_stream);
            }

            _deathFrameCount = _stream.readUnsignedShort();
            _deathFrames = new FrameSet[_deathFrameCount];
            for (int i = 0; i < _deathFrameCount; i++) {
                _deathFrames[i] = new FrameSet();
                _deathFrames[i].load(_stream);
            }

            _blockFrameCount = _stream.readUnsignedShort();
            _blockFrames = new FrameSet[_blockFrameCount];
            for (int i = 0; i < _blockFrameCount; i++) {
                _blockFrames[i] = new FrameSet();
                _blockFrames[i].load(_stream);
            }

            _jumpFrameCount = _stream.readUnsignedShort();
            _jumpFrames = new FrameSet[_jumpFrameCount];
            for (int i = 0; i < _jumpFrameCount; i++) {
                _jumpFrames[i] = new FrameSet();
                _jumpFrames[i].load(_stream);
            }

            _riseFrameCount = _stream.readUnsignedShort();
            _riseFrames = new FrameSet[_riseFrameCount];
            for (int i = 0; i < _riseFrameCount; i++) {
                _riseFrames[i] = new FrameSet();
                _riseFrames[i].load(_stream);
            }

            _speakFrameCount = _stream.readUnsignedShort();
            _speakFrames = new FrameSet[_speakFrameCount];
            for (int i = 0; i < _speakFrameCount; i++) {
                _speakFrames[i] = new FrameSet();
                _speakFrames[i].load(_stream);
            }

            _lookFrameCount = _stream.readUnsignedShort();
            _lookFrames = new FrameSet[_lookFrameCount];
            for (int i = 0; i < _lookFrameCount; i++) {
                _lookFrames[i] = new FrameSet();
                _lookFrames[i].load(_stream);
            }

            _readyFrameCount = _stream.readUnsignedShort();
            _readyFrames = new FrameSet[_readyFrameCount];
            for (int i = 0; i < _readyFrameCount; i++) {
                _readyFrames[i] = new FrameSet();
                _readyFrames[i].load(_stream);
            }

            _dropFrameCount = _stream.readUnsignedShort();
            _dropFrames = new FrameSet[_dropFrameCount];
            for (int i = 0; i < _dropFrameCount; i++) {
                _dropFrames[i] = new FrameSet();
                _dropFrames[i].load(_stream);
            }

            _slideFrameCount = _stream.readUnsignedShort();
            _slideFrames = new FrameSet[_slideFrameCount];
            for (int i = 0; i < _slideFrameCount; i++) {
                _slideFrames[i] = new FrameSet();
                _slideFrames[i].load(_stream);
            }

            _stream.close();
            _stream = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Check whether a sprite transform flag flips the image horizontally.
     */
    public static boolean isFlipped(int transform) {
        if ((transform & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Translate transform flags into a rotation angle in degrees.
     */
    public static int getRotation(int transform) {
        // Bit 4 is checked before bit 8, and bit 8 before bit 16, so the first set bit decides.
        // Flag bit 1 swaps 90 and 270; all other bits give 0.
        boolean flipX = isFlipped(transform);
        if ((transform & 4) != 0) {
            return flipX ? 90 : 270;
        }
        if ((transform & 8) != 0) {
            return 180;
        }
        if ((transform & 16) != 0) {
            return flipX ? 270 : 90;
        } else {
            return 0;
        }
    }

    /**
     * Draw part of a loaded image using the given position and transform flags.
     */
    public static void drawTransformedImage(int baseX, int baseY, int dx, int dy, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int imageIndex, boolean mirrored) {
        int drawX;
        int sx = srcX;
        int sy = srcY;
        int sw = srcWidth;
        int sh = srcHeight;
        int mode = getRotation(transform);
        boolean flipX = isFlipped(transform);
        int imageWidth = _images[imageIndex].getWidth();
        int imageHeight = _images[imageIndex].getHeight();
        int flipMask = 0;
        // Drawing mirrored inverts the flip and mirrors the x offset around
        // baseX.
        if (mirrored) {
            flipX = !flipX;
        }
        // Each rotation maps the source rectangle into the coordinates of the rotated image, and
        // mode is reused as a temporary to swap the image dimensions. Example for 90: a 40x20
        // image with source (5, 2, 10, 6) becomes (2, 25, 6, 10) in a 20x40 image.
        switch (mode) {
            case 90:
                srcX = sy;
                srcY = imageWidth - (sx + sw);
                srcWidth = sh;
                srcHeight = sw;
                mode = imageWidth;
                imageWidth = imageHeight;
                imageHeight = mode;
                flipMask = DirectGraphics.ROTATE_90;
                break;
            case 180:
                srcX = imageWidth - (sx + sw);
                srcY = imageHeight - (sy + sh);
                flipMask = DirectGraphics.ROTATE_180;
                break;
            case 270:
                srcX = imageHeight - (sy + sh);
                srcY = sx;
                srcWidth = sh;
                srcHeight = sw;
                mode = imageWidth;
                imageWidth = imageHeight;
                imageHeight = mode;
                flipMask = DirectGraphics.ROTATE_270;
                break;
        }
        sx = srcX;
        sy = srcY;
        sw = srcWidth;
        sh = srcHeight;
        if (flipX) {
            flipMask |= DirectGraphics.FLIP_HORIZONTAL;
            // The source x is mirrored across the width of the rotated image. Continuing the
            // example, 20 - (2 + 6) = 12.
            sx = imageWidth - (sx + sw);
        }
        if (mirrored) {
            drawX = baseX - (dx + srcWidth);
        } else {
            drawX = baseX + dx;
        }
        int drawY = baseY + dy;
        // Culling skips draws that miss the screen in mode 1 or the view in mode 2. Any other mode
        // skips culling and keeps whatever clip was already set.
        switch (_drawMode) {
            case 1:
                GameCanvas.g_graphics.setClip(0, 0, screenInfo[4], screenInfo[5]);
                if (!rectsOverlap(0, 0, screenInfo[4], screenInfo[5], drawX, drawY, srcWidth, srcHeight)) {
                    return;
                }
                break;
            case 2:
                drawX += GameCanvas.SCREEN_RECT.x;
                drawY += GameCanvas.SCREEN_RECT.y;
                GameCanvas.g_graphics.setClip(GameCanvas.SCREEN_RECT.x, GameCanvas.SCREEN_RECT.y, GameCanvas.view.width, GameCanvas.view.height);
                if (!rectsOverlap(GameCanvas.SCREEN_RECT.x, GameCanvas.SCREEN_RECT.y, GameCanvas.view.width, GameCanvas.view.height, drawX, drawY, srcWidth, srcHeight)) {
                    return;
                }
                break;
        }
        // The clip is narrowed to the target rectangle, and the whole image is placed so that the
        // chosen source rectangle lands at drawX, drawY.
        GameCanvas.g_graphics.clipRect(drawX, drawY, srcWidth, srcHeight);
        if (flipMask == 0) {
            GameCanvas.g_graphics.drawImage(_images[imageIndex], drawX - sx, drawY - sy, Graphics.TOP | Graphics.LEFT);
        } else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(GameCanvas.g_graphics);
            dg.drawImage(_images[imageIndex], drawX - sx, drawY - sy, Graphics.TOP | Graphics.LEFT, flipMask);
        }
        // The full-screen clip is restored so later draws are not limited to this sprite's
        // rectangle.
        GameCanvas.g_graphics.setClip(0, 0, screenInfo[4], screenInfo[5]);
    }
}
