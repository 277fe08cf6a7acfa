/*
 * Implements a tree of drawable UI nodes for a MIDP canvas, where the type byte decides how a node
 * lays out, paints and handles keys. layout pulls screen layout arrays from the canvas, layoutAt
 * then fixes each child's posY and height top-down, and wrapText stores line ranges; paint reads
 * those results together with the screen's scrollY. handleKey moves focus and scrolls, drives an
 * options menu or edits a text field by multi-tap, and reports outcomes through
 * handler.handleEvent. The caret and multi-tap state are static, so they belong to whichever field
 * currently has focus.
 */
package unnamed;

import com.welronix.acesblackjack.ConcreteMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each type reads only its own subset of these fields: screens and lists (2, 3), meters (1), items
 * with labels (10, 11, 13, 17, 20) and toggles (12, 14).
 */
public class Sprite {
    ////////////////////////////////////////////////////////////////////////
    //
    // Generic
    public static short[] emptyShorts = new short[] { 0 };

    /**
     * Narrowed to a byte by the constructor, so values outside -128..127 wrap; selectByValue and
     * getSelectedValue match checked children by this number.
     */
    public byte index; // some objects can be identified with a number
    public byte type;
    /**
     * Only bit 0x10 is read here: when set, list rows are drawn without their row numbers.
     */
    public byte flags; // bit field
    public byte screen; // screen index
    public boolean visible = true;
    /**
     * -1 means no image: screens and type 17 items skip drawing it, while a meter draws it
     * unconditionally and copies it into highlightImage in start.
     */
    public byte imageIndex = -1;

    /**
     * Word 0 is a bit mask of the parameter blocks present; item types also read fixed positions
     * directly, such as 18 to 21 for the padding around the item and 3 for label placement.
     */
    public short[] attributes = emptyShorts;
    /**
     * Null until the first layout call asks canvas.applyScreenLayout to fill it. On screens words
     * 1 to 5 act as a header: view top, view height, content x and y offset, and the gap between
     * rows.
     */
    public short[] layout;
    // Meter
    public int progress;
    /**
     * Lower bound in pixels for a meter's filled width, applied after the progress and time
     * limits.
     */
    public int minimum;
    // Sprite
    private static final byte[] offsets = { 4, 4, 6, 19, 2, 12, 21, 11, 7 };
    /**
     * Static, so calling start on any meter restarts the time limit of every meter.
     */
    private static long startTime;
    /**
     * Milliseconds the meter takes to sweep its full width; 0 removes the time limit by
     * substituting a very large bound.
     */
    private int duration = 3600;
    // UI
    public byte highlightImage = -1;
    // Layout
    public Sprite parent;
    /**
     * Set by layoutAt; for children posY is in content coordinates before scrollY is subtracted,
     * and height includes the item's padding.
     */
    public int posX, posY;
    public int height;
    /**
     * Created only for types 2, 3 and 13. Type 2 lists hold row Strings; types 3 and 13 hold
     * Sprites whose parent is set during layout.
     */
    public Vector children;
    /**
     * On screens, the index of the focused child; on a type 13 container it selects the focused
     * row inside it, so focus has two levels there.
     */
    public int focusIndex;
    /**
     * text is drawn by the mask 4 block, labelText beside or above an item, fieldText is the
     * edited or shown value, detailText a side or bottom note, helpText the long text shown when a
     * screen has no children, backLabel the right soft-key label.
     */
    public String text, labelText, fieldText, detailText, helpText, backLabel;
    public boolean checked;
    /**
     * Value sent with event code 2 when the right soft key closes a screen.
     */
    public byte cancelValue;
    /**
     * Labels of the options menu; optionValues holds the matching Integer sent with event code 2,
     * in the same order.
     */
    public Vector options; // Strings
    public Vector optionValues; // Integers
    /**
     * Each entry is an int[] {start, end} substring range produced by wrapText; wrapLines serves
     * fieldText and helpText, descLines labelText and extraLines detailText.
     */
    public Vector wrapLines;
    private Vector descLines, extraLines;
    /**
     * -1 while the options menu is closed; otherwise the highlighted entry, which also switches
     * the soft-key labels to Select and Back.
     */
    public byte selected = -1; // index of selected option
    /**
     * Width of the widest option string, cached by measureOptionWidths; a value of 0 makes paint
     * measure again.
     */
    public int optionsWidth;
    /**
     * Pixels the content is scrolled up on a screen; type 13 containers paint and scroll with
     * their parent's value.
     */
    public int scrollY;
    /**
     * Screens set this in layout to the canvas width, or 135 for type 3; children use their
     * parent's value as the width they can fill.
     */
    public int contentWidth;
    /**
     * Extra vertical offset added to an inline label and to a detail text placed to the right.
     */
    public int baselineOffset;
    /**
     * On a type 2 list with at most one option, makes the left soft key activate the focused row
     * instead of sending the option value.
     */
    public boolean closeOnBack;
    /**
     * Non-zero on a list numbers rows from 0, labels row 0 with '*' when the mask is '*', and lets
     * the key of that character pick row 0.
     */
    public byte passwordMask;
    /**
     * 1 makes the field numeric: keys insert digits directly and '#' inserts a decimal point; 0
     * lets the Right key append a space at the end.
     */
    public byte inputMode;
    /**
     * Character limit of a text field, where 0 or less means no limit; a meter reuses it as the
     * progress value that fills the bar.
     */
    public int maxLength;
    /**
     * Field width in character cells of layout[3] pixels each; layoutAt clamps it to maxLength
     * when that is set.
     */
    public int columns;
    /**
     * Digits allowed after the decimal point in a numeric field; 0 or less disables the point.
     */
    public int decimalDigits;
    /**
     * Static caret index into the focused field's text; -1 when no text field has focus. While a
     * key is cycling it points at the uncommitted character.
     */
    private static int cursorPos;
    /**
     * lastKey is the digit key still cycling, -1 when none; cycleIndex is the position within that
     * key's character set.
     */
    private static int lastKey, cycleIndex;
    /**
     * Time of the last multi-tap press; handleKey commits the pending character once 1200 ms have
     * passed.
     */
    private static long lastKeyTime;
    /**
     * Characters cycled by repeated presses of keys 0 to 9 in text mode; index 1 starts with a
     * space, and each letter key cycles lower case, its digit, then upper case.
     */
    private static final String[] keyChars = { "+-0*/\\[]=><#",
            " .1?!,@&:;\"-()'%$", "abc2ABC", "def3DEF", "ghi4GHI", "jkl5JKL",
            "mno6MNO", "pqrs7PQRS", "tuv8TUV", "wxyz9WXYZ" };
    /**
     * Shared by all sprites, so a held key repeats at most once per 400 ms across the whole UI.
     */
    private static long lastActionTime;
    /**
     * Copied from the MIDlet and MenuScreens singletons when a sprite is built while canvas is
     * still null.
     */
    public static GameCanvas canvas;
    public static MenuScreens handler;
    /**
     * Not created in this class; both must be assigned before the item and animation methods near
     * the end are called.
     */
    public Vector menuItems;
    public Vector animatedItems;

    /**
     * Arguments are narrowed to bytes. Types 2 and 3 fall through into case 13, so they get
     * options, optionValues and children; type 13 gets only children, and other types leave all
     * three null.
     */
    public Sprite(int type, int index) {
        this.type = (byte) type;
        this.index = (byte) index;
        // Checked on every construction, so if the game canvas does not exist yet, canvas stays
        // null and the next construction tries again.
        if (canvas == null) {
            // Initialize static fields
            canvas = ConcreteMIDlet.gameCanvas;
            handler = MenuScreens.instance;
        }

        switch (type) {
        case 2:
        case 3:
            options = new Vector();
            optionValues = new Vector();
        case 13:
            children = new Vector();
            break;
        }
    }

    /**
     * Readies a sprite for display: closes the options menu, puts the caret at the end of the
     * focused field and lays out if needed. A meter also resets progress and the shared start time
     * and takes its full-scale value from layout[7].
     */
    public void start() {
        selected = -1;
        resetEdit(true);
        layout(false);
        if (type == 1) {
            progress = 0;
            startTime = System.currentTimeMillis();
            maxLength = this.layout[7];
            highlightImage = imageIndex;
        }
    }

    /**
     * parentX and parentY give the absolute origin, currentFocus whether this node holds focus.
     * Screens draw their parts in a fixed order, so later parts such as the options menu cover
     * earlier ones.
     */
    public void paint(Graphics g, int screenIndex, int parentX, int parentY,
            boolean currentFocus) {
        // Current sprite is not on the requested screen and isn't a screen, container or meter
        if ((this.screen != screenIndex || !visible)
                && (type != 2 && type != 3 && type != 1))
            return;

        switch (type) {
        case 1: {
            g.drawImage(GameCanvas.loadImage(imageIndex), 0, 0, Graphics.TOP | Graphics.LEFT);
            if (progress > 0) {
                // The width is the smaller of the progress share and the time share of layout[5],
                // but never below minimum. With layout[5]=100, progress 5 of 10 and 900 ms elapsed
                // of 3600, that is min(50, 25) = 25, so the bar grows toward its progress over
                // time.
                int meterWidth = Math.max((int) Math.min(layout[5] * Math.min(progress, maxLength)
                        / maxLength,
                        duration == 0 ? 1000000L
                                : layout[5] * (System.currentTimeMillis() - startTime)
                                        / duration), minimum);
                // Draws the highlight image's region at layout[3], layout[4] into the bar at
                // layout[1], layout[2], cut to the computed width.
                drawImageClipped(g, layout[1], layout[2], layout[3], layout[4], meterWidth,
                        layout[6], GameCanvas.loadImage(highlightImage));
            }
            break;
        }

        case 2:
        case 3: {
            // a) Draw screen background
            if (hasAttribute(1)) {
                // selectAttributes and attributeOffset together locate the mask 1 block, here the
                // source rectangle of imageIndex drawn at the parent origin.
                short[] values = selectAttributes(1);
                int offset = attributeOffset(1);
                if (imageIndex >= 0) {
                    drawImageClipped(g, parentX, parentY,
                            values[offset],
                            values[offset + 1],
                            values[offset + 2],
                            values[offset + 3],
                            GameCanvas.loadImage(imageIndex));
                }
                // Type 3 screens always add this fixed black box with a white outline, independent
                // of the layout arrays.
                if (type == 3) {
                    int[] rect = new int[] { 5, 47, 139, 117 };
                    g.setColor(0);
                    g.fillRect(rect[0], rect[1], rect[2], rect[3]);
                    g.setColor(0xffffff);
                    g.drawRect(rect[0], rect[1], rect[2], rect[3]);
                }
            }

            // b) Draw background rect of drawing area
            if (hasAttribute(2)) {
                // Mask 2 block: width, height, fill colour index and border colour index.
                short[] values = selectAttributes(2);
                int offset = attributeOffset(2);
                g.setColor(GameCanvas.colors[values[offset + 2]]);
                g.fillRect(parentX, parentY, values[offset],
                        values[offset + 1]);
                g.setColor(GameCanvas.colors[values[offset + 3]]);
                g.drawRect(parentX, parentY, values[offset],
                        values[offset + 1]);
            }

            // c) Draw static text
            if (hasAttribute(4)) {
                short[] values = selectAttributes(4);
                int offset = attributeOffset(4);
                // A first value of 0 draws the text fixed, before clipping; a positive value draws
                // it later, inside the scrolled view.
                if (text != null && values[offset] == 0) {
                    g.setColor(GameCanvas.colors[values[offset + 4]]);
                    g.setFont(GameCanvas.fonts[values[offset + 5]]);
                    g.drawString(text, values[offset + 1], values[offset + 2],
                            values[offset + 3]);
                }
            }

            // d) Draw children
            int clipX = g.getClipX();
            // The clip is saved so it can be restored after the scrolled content is drawn.
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Children and scrolling text are clipped to the view from layout[1]. The view reaches
            // the bottom of the game area only when there are no options and the back label is
            // unset or empty.
            g.clipRect(0, this.layout[1], canvas.getWidth(),
                    options.size() <= 0 && (backLabel == null || backLabel.length() <= 0)
                            ? canvas.getGameAreaHeight() - this.layout[1]
                            : (int) this.layout[2]);

            // Scrolling static text
            if (hasAttribute(4)) {
                short[] values = selectAttributes(4);
                int offset = attributeOffset(4);
                if (text != null && values[offset] > 0) {
                    g.setColor(GameCanvas.colors[values[offset + 4]]);
                    g.setFont(GameCanvas.fonts[values[offset + 5]]);
                    // Moves with scrollY, offset from the top of the view at layout[1].
                    g.drawString(text, values[offset + 1],
                            this.layout[1] + values[offset + 2] - scrollY,
                            values[offset + 3]);
                }
            }

            if (hasAttribute(8)) {
                // Mask 8 block: values 0 to 5 place the normal row image and 6 to 11 the focused
                // one, with value 11 doubling as the row height; 12 to 14 place the text, and 15
                // to 18 pick colours and fonts.
                short[] values = selectAttributes(8);
                int offset = attributeOffset(8);
                int row;
                // Skip rows above the view
                for (row = 0; row < children.size() && !isChildVisible(row, false); row++) {
                }
                int listX = parentX + this.layout[3];
                // Rows are drawn from the first visible one and stop at the first one out of view,
                // so only one run of rows is painted.
                for (; row < children.size() && isChildVisible(row, false); row++) {
                    // With layout[1]=40, layout[4]=4, row height 20, gap 2, row 3 and scrollY 30,
                    // rowY is parentY + 40 + 4 + 66 - 30 = parentY + 80.
                    int rowY = parentY + this.layout[1] + this.layout[4]
                            + row * (values[offset + 11] + this.layout[5]) - scrollY;

                    if (row == focusIndex) {
                        drawImageClipped(g, listX + values[offset + 6],
                                rowY + values[offset + 7], values[offset + 8],
                                values[offset + 9], values[offset + 10],
                                values[offset + 11],
                                GameCanvas.loadImage(highlightImage));
                        g.setColor(GameCanvas.colors[values[offset + 17]]);
                        g.setFont(GameCanvas.fonts[values[offset + 18]]);
                    }
                    else {
                        drawImageClipped(g, listX + values[offset],
                                rowY + values[offset + 1], values[offset + 2],
                                values[offset + 3], values[offset + 4],
                                values[offset + 5],
                                GameCanvas.loadImage(highlightImage));
                        g.setColor(GameCanvas.colors[values[offset + 15]]);
                        g.setFont(GameCanvas.fonts[values[offset + 16]]);
                    }

                    g.drawString((String) children.elementAt(row),
                            listX + values[offset + 12], rowY
                                    + values[offset + 13], values[offset + 14]);

                    // Row numbers
                    if (hasAttribute(16) && (flags & 0x10) != 16) {
                        // Values 19 and 20 lie in the two-short mask 16 block that follows the
                        // mask 8 block, which is why this step also requires mask 16.
                        String number = null;
                        int firstNumber = 1;
                        // Without a mask, rows are numbered from 1; with one they start at 0, and
                        // row 0 shows '*' only when the mask is '*'. Only numbers up to 9 are
                        // drawn, matching the number keys that handleKey accepts.
                        if (passwordMask != 0) {
                            if (row == 0 && passwordMask == '*')
                                number = "*";
                            firstNumber = 0;
                        }
                        if (number == null && row + firstNumber <= 9)
                            number = Integer.toString(row + firstNumber);
                        if (number != null)
                            g.drawString(number, listX + values[offset + 19],
                                    rowY + values[offset + 13], values[offset + 20]);
                    }
                }
            }

            // Container screens paint child sprites; the second loop passes over hidden children
            // but ends at the first visible child outside the view.
            if (type == 3) {
                int childIndex;
                for (childIndex = 0; childIndex < children.size()
                        && !isChildVisible(childIndex, false); childIndex++) {
                }

                for (; childIndex < children.size()
                        && (!((Sprite) children.elementAt(childIndex)).visible
                                || isChildVisible(childIndex, false)); childIndex++) {
                    Sprite menuSprite = (Sprite) children.elementAt(childIndex);
                    // Children get their own posX as absolute x and a y shifted by the view top
                    // and scrollY.
                    menuSprite.paint(g, screenIndex, menuSprite.posX, this.layout[1]
                            + menuSprite.posY - scrollY, childIndex == focusIndex);
                }
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);

            // Draw scrollbar
            if (hasAttribute(32)) {
                short[] values = selectAttributes(32);
                int offset = attributeOffset(32);
                // The scrollbar appears only when content height exceeds the view height
                // layout[2].
                if (height > this.layout[2]) {
                    // Draw scrollbar background
                    drawImageClipped(g, values[offset], values[offset + 1],
                            values[offset + 2], values[offset + 3],
                            values[offset + 4], values[offset + 5],
                            GameCanvas.loadImage(highlightImage));
                    int totalHeight = height;
                    int scroll = scrollY;
                    short viewHeight = this.layout[2];
                    // Value 11 of the block is the track length; the handle's destination y and
                    // source y both shift by handleY, so the handle is cut from the matching part
                    // of the image.
                    short trackHeight = values[offset + 11];
                    // With track 100, height 300 and view 120: scrollY 50 gives handleY 16 and
                    // handle height 40; scrollY 200 leaves 100 visible pixels, 100*100/300 is 33
                    // with remainder 100, so the handle is rounded up to 34.
                    int handleY = trackHeight * scroll / totalHeight;
                    int visibleHeight = Math.min(viewHeight, totalHeight - scroll);
                    int handleHeight = trackHeight * visibleHeight / totalHeight;
                    if (trackHeight * visibleHeight % totalHeight != 0)
                        handleHeight++;

                    // Draw handle
                    drawImageClipped(g, values[offset + 6],
                            values[offset + 7] + handleY, values[offset + 8],
                            values[offset + 9] + handleY, values[offset + 10],
                            handleHeight, GameCanvas.loadImage(highlightImage));
                }
            }

            // Draw options
            if (hasAttribute(64)) {
                short[] values = selectAttributes(64);
                int offset = attributeOffset(64);

                // Mask 64 block: value 0 is read by the options menu as its distance above the
                // game-area bottom, 1 to 3 place the left label, 4 to 6 the right one relative to
                // the canvas width, 7 and 8 pick colour and font, and 9 to 14 and 15 to 20 cut the
                // two key backgrounds from imageIndex.
                g.setColor(GameCanvas.colors[values[offset + 7]]);
                g.setFont(GameCanvas.fonts[values[offset + 8]]);
                if (options.size() > 0) {
                    drawImageClipped(g, values[offset + 9], values[offset + 10],
                            values[offset + 11], values[offset + 12],
                            values[offset + 13], values[offset + 14],
                            GameCanvas.loadImage(imageIndex));
                    // The left label is Select while the menu is open, Options when there are
                    // several options, and otherwise the single option's own text.
                    g.drawString(
                            selected >= 0 ? "Select"
                                    : options.size() > 1 ? "Options"
                                            : (String) options.elementAt(0),
                            values[offset + 1],
                            canvas.getGameAreaHeight() + values[offset + 2],
                            values[offset + 3]);
                }
                // With the menu open the right label always reads Back; with it closed it appears
                // only if backLabel is set.
                if (backLabel != null || selected >= 0) {
                    drawImageClipped(g, values[offset + 15],
                            values[offset + 16], values[offset + 17],
                            values[offset + 18], values[offset + 19],
                            values[offset + 20], GameCanvas.loadImage(imageIndex));
                    int labelX = canvas.getWidth() + values[offset + 4];
                    int labelY = canvas.getGameAreaHeight() + values[offset + 5];
                    g.drawString(selected >= 0 ? "Back" : backLabel, labelX, labelY,
                            values[offset + 6]);
                }
            }

            // Draw options menu
            if (hasAttribute(128)) {
                short[] values = selectAttributes(128);
                // Mask 128 block: 0 is the row height, 1 extra width, 2 and 3 the normal and
                // selected fill colours, 4 to 6 the text position and anchor, and 7 to 10 colours
                // and fonts.
                int offset = attributeOffset(128);

                // The menu grows upward from the soft-key bar: entries are drawn from last to
                // first, each one row higher, so option 0 ends on top.
                if (selected >= 0) {
                    // Choose y pos of top of options list
                    int absY = canvas.getGameAreaHeight()
                            - selectAttributes(64)[attributeOffset(64)];

                    // Measure option widths if necessary
                    if (optionsWidth <= 0)
                        measureOptionWidths();

                    // Draw options
                    for (int i = options.size() - 1; i >= 0; i--) {
                        g.setColor(i == selected ? GameCanvas.colors[values[offset + 3]]
                                : GameCanvas.colors[values[offset + 2]]);
                        g.fillRect(0, absY - values[offset], optionsWidth + values[offset + 1],
                                values[offset]);

                        g.setColor(i == selected ? GameCanvas.colors[values[offset + 9]]
                                : GameCanvas.colors[values[offset + 7]]);
                        g.setFont(i == selected ? GameCanvas.fonts[values[offset + 10]]
                                : GameCanvas.fonts[values[offset + 8]]);
                        g.drawString((String) options.elementAt(i),
                                values[offset + 4], absY + values[offset + 5],
                                values[offset + 6]);
                        absY -= values[offset];
                    }
                }
            }

            // Draw long help text
            if (hasAttribute(256) && children.isEmpty() && helpText != null) {
                // Help text shows only on a screen without children, one wrapLines range per line,
                // each line moving down by value 4 of the block.
                short[] values = selectAttributes(256);
                int offset = attributeOffset(256);
                g.setColor(GameCanvas.colors[values[offset + 5]]);
                g.setFont(GameCanvas.fonts[values[offset + 6]]);
                int absY = values[offset + 1];
                for (int i = 0; i < wrapLines.size(); i++) {
                    int[] rect = (int[]) wrapLines.elementAt(i);
                    if (rect[1] > rect[0])
                        g.drawString(helpText.substring(rect[0], rect[1]),
                                values[offset], absY, values[offset + 2]);
                    absY += values[offset + 4];
                }
            }
            break;
        }

        case 10:
        case 11:
        case 13:
        case 17:
        case 20: {
            // attributes[18] and attributes[20] are the left and top padding, applied the same way
            // as in layoutAt.
            int absX = parentX + attributes[18];
            int absY = parentY + attributes[20];

            // a) Draw label
            if (labelText != null) {
                g.setColor(GameCanvas.colors[attributes[5]]);
                g.setFont(GameCanvas.fonts[attributes[6]]);

                // Placement 16 puts the wrapped label above the content; placement 4 puts it on
                // the same line and pushes absX past it; other values draw no label.
                if (attributes[3] == 16) {
                    int lineY = absY + attributes[2];
                    for (int i = 0; i < descLines.size(); i++) {
                        int[] rect = (int[]) descLines.elementAt(i);
                        if (rect[1] > rect[0])
                            g.drawString(
                                    labelText.substring(rect[0], rect[1]), absX
                                            + attributes[1], lineY,
                                    attributes[4]);
                        // lineY advances only between lines, so it ends on the last line, and
                        // attributes[16] then adds the gap below the label.
                        if (i < descLines.size() - 1)
                            lineY += attributes[11];
                    }
                    absY = lineY + attributes[16];
                }
                else if (attributes[3] == 4) {
                    g.drawString(labelText, absX + attributes[1], absY
                            + attributes[2]
                            + baselineOffset, attributes[4]);
                    absX += attributes[1]
                            + GameCanvas.fonts[attributes[6]].stringWidth(labelText)
                            + attributes[13];
                }
            }

            // Remembered so a detail text placed to the right lines up with the label row rather
            // than the content below it.
            int labelBottom = absY;

            switch (type) {
            // Type 10 shows wrapped fieldText, clamping each range to the current text length.
            case 10:
                absY += layout[2];
                g.setColor(GameCanvas.colors[layout[5]]);
                g.setFont(GameCanvas.fonts[layout[6]]);
                for (int i = 0; i < wrapLines.size(); i++) {
                    int[] rect = (int[]) wrapLines.elementAt(i);
                    if (rect[1] > rect[0])
                        g.drawString(fieldText.substring(
                                Math.max(rect[0], 0),
                                Math.min(rect[1], fieldText.length())),
                                absX + layout[1], absY, layout[4]);
                    absY += layout[3];
                }
                break;
            case 11: {
                // The box is one font line tall plus layout[7] padding above and below, and spans
                // the item's width less its left offset.
                int boxHeight = GameCanvas.fonts[layout[10]].getHeight()
                        + 2 * layout[7];
                int boxWidth = contentWidth - layout[1];
                g.setColor(GameCanvas.colors[layout[5]]);
                g.fillRect(absX + layout[1], absY + layout[2], boxWidth, boxHeight);
                g.setColor(GameCanvas.colors[layout[4]]);
                g.drawRect(absX + layout[1], absY + layout[2], boxWidth, boxHeight);

                int clipX2 = g.getClipX();
                int clipY2 = g.getClipY();
                int clipWidth2 = g.getClipWidth();
                int clipHeight2 = g.getClipHeight();
                // Text is clipped to the inside of the box, one pixel in from each side; the outer
                // clip is restored afterwards.
                g.clipRect(absX + layout[1] + 1, absY + layout[2], boxWidth - 2,
                        boxHeight);

                g.setColor(GameCanvas.colors[layout[9]]);
                g.setFont(GameCanvas.fonts[layout[10]]);
                String s2 = fieldText == null ? "" : fieldText;
                // Only the focused field shows a caret and scrolls horizontally; unfocused fields
                // draw the text from the left edge.
                if (currentFocus) {
                    int innerWidth = boxWidth - 2 * layout[6];
                    int leftHalf = innerWidth / 2;
                    int rightHalf = innerWidth - leftHalf;
                    int textWidth = GameCanvas.fonts[layout[10]].stringWidth(s2);
                    // Caret x is the width of the text before cursorPos plus layout[11]; at
                    // cursorPos 0 or -1 it is 0.
                    int cursorX = cursorPos <= 0 ? 0 : GameCanvas.fonts[layout[10]]
                            .stringWidth(s2.substring(0, cursorPos))
                            + layout[11];
                    // While a key is cycling, the caret covers the uncommitted character at
                    // cursorPos; otherwise it is a one-pixel line.
                    int cursorWidth = lastKey >= 0 ? GameCanvas.fonts[layout[10]].stringWidth(s2
                            .substring(cursorPos, cursorPos + 1)) : 1;
                    // Horizontal scroll that keeps the cursor in view
                    int textScroll = leftHalf - cursorX;
                    // Keeps the caret centred unless that would leave a gap before the start or
                    // after the end of the text. With inner width 100 and text width 300: caret at
                    // 200 gives scroll -150; caret at 280 gives -200, right-aligning the end;
                    // caret at 20 gives 0. Text narrower than the box never scrolls.
                    if (textScroll > 0 || textWidth - cursorX < rightHalf) {
                        textScroll = innerWidth - textWidth;
                        if (textScroll > 0 || cursorX + textScroll < 0)
                            textScroll = 0;
                    }
                    g.drawString(s2, absX + layout[1]
                            + layout[6] + textScroll, absY
                            + layout[2] + layout[7] + layout[8],
                            Graphics.TOP | Graphics.LEFT);
                    int cursorY = absY + layout[2] + layout[7]
                            + layout[12];
                    int cursorHeight = GameCanvas.fonts[layout[10]].getHeight()
                            + layout[13];
                    // The pending character is drawn inverted: filled in the text colour, then
                    // redrawn in the box colour.
                    if (lastKey >= 0) {
                        // Highlight the character being multi-tapped
                        g.fillRect(absX + layout[1] + layout[6]
                                + textScroll + cursorX, cursorY, cursorWidth,
                                cursorHeight);
                        g.setColor(GameCanvas.colors[layout[5]]);
                        g.drawString(s2.substring(cursorPos, cursorPos + 1),
                                absX + layout[1] + layout[6] + textScroll + cursorX,
                                absY + layout[2] + layout[7] + layout[8],
                                Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        g.setColor(GameCanvas.colors[layout[14]]);
                        g.drawLine(absX + layout[1] + layout[6] + textScroll + cursorX, cursorY,
                                absX + layout[1] + layout[6] + textScroll + cursorX, cursorY
                                        + cursorHeight - 1);
                    }
                }
                else {
                    g.drawString(s2, absX + layout[1] + layout[6], absY
                            + layout[2] + layout[7] + layout[8],
                            Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
                // absY moves below the box so a detail text placed underneath starts there.
                absY += layout[2] + boxHeight;
                break;
            }
            case 13:
                // Rows of a container use the parent screen's view top and scrollY, and painting
                // stops at the first row out of view; a row gets focus only when the container
                // itself has it.
                for (int i = 0; i < children.size() && isChildVisible(i, false); i++) {
                    Sprite menuSprite = (Sprite) children.elementAt(i);
                    menuSprite.paint(g, screenIndex, menuSprite.posX, parent.layout[1]
                            + menuSprite.posY - parent.scrollY, currentFocus && i == focusIndex);
                    // absY ends at the last painted row's bottom in content coordinates.
                    absY = menuSprite.posY + menuSprite.height;
                }
                break;
            case 17:
                if (imageIndex >= 0) {
                    // A layout[5] of 0 draws the whole image; otherwise a layout[5] by layout[6]
                    // region taken at layout[3], layout[4] is drawn.
                    if (layout[5] == 0) {
                        g.drawImage(GameCanvas.loadImage(imageIndex), absX + layout[1],
                                absY + layout[2], Graphics.TOP | Graphics.LEFT);
                        absY += layout[2] + GameCanvas.loadImage(imageIndex).getHeight();
                        break;
                    }
                    drawImageClipped(g, absX + layout[1], absY + layout[2],
                            layout[3], layout[4], layout[5], layout[6],
                            GameCanvas.loadImage(imageIndex));
                    absY += layout[2] + layout[6];
                }
                break;
            case 20:
                // Type 20 draws left arrow, value, right arrow; checked picks the alternative
                // arrow source positions.
                if (fieldText != null) {
                    // Draw focus rectangle
                    if (currentFocus) {
                        g.setColor(GameCanvas.colors[layout[3]]);
                        // && binds tighter than ||: the focus bar starts at the item's x when the
                        // label is inline or the detail is to the right, otherwise at the parent's
                        // x, and never left of x 7.
                        if (labelText != null && attributes[3] == 4
                                || detailText != null && attributes[9] == 8) {
                            g.fillRect(atLeastSeven(absX), absY + layout[1],
                                    parent.contentWidth - 0, layout[2]);
                        }
                        else {
                            g.fillRect(atLeastSeven(parent.posX), absY + layout[1],
                                    parent.contentWidth - 0, layout[2]);
                        }
                    }
                    // Left arrow, value, right arrow
                    drawImageClipped(g, absX + 2, absY + 0 + 1,
                            checked ? layout[11] : layout[9],
                            checked ? layout[12] : layout[10], layout[13], layout[14],
                            GameCanvas.loadImage(highlightImage));
                    int valueX = absX + (2 + layout[13]);
                    g.setColor(GameCanvas.colors[layout[7]]);
                    g.setFont(GameCanvas.fonts[layout[8]]);
                    g.drawString(fieldText, valueX + layout[4], absY + layout[5], layout[6]);
                    // The right arrow is placed a fixed "00" width past the value start, so it
                    // does not move when the value text changes.
                    absX = valueX + (g.getFont().stringWidth("00") + layout[4]);
                    drawImageClipped(g, absX + layout[4], absY + 0 + 1,
                            checked ? layout[18] : layout[16],
                            checked ? layout[19] : layout[17], layout[20], layout[21],
                            GameCanvas.loadImage(highlightImage));
                    // The item's bottom is the lower of the text line and the focus bar.
                    absY = Math.max(absY + layout[5], absY + layout[1] + layout[2]);
                }
                break;
            }

            // Draw detail labels
            if (detailText != null) {
                g.setColor(GameCanvas.colors[attributes[12]]);
                g.setFont(GameCanvas.fonts[attributes[13]]);
                // Placement 8 puts the detail right of the content on the label row; placement 32
                // puts it below the content after a gap of attributes[17]; other values draw it
                // where absY stands.
                if (attributes[9] == 8) {
                    absY = labelBottom + baselineOffset;
                    absX += contentWidth + attributes[15];
                }
                else if (attributes[9] == 32) {
                    absY += attributes[17];
                }
                int absX2 = absX + attributes[7];
                int absY2 = absY + attributes[8];
                for (int i = 0; i < extraLines.size(); i++) {
                    int[] rect = (int[]) extraLines.elementAt(i);
                    if (rect[1] > rect[0])
                        g.drawString(
                                detailText.substring(rect[0], rect[1]), absX2,
                                absY2, attributes[10]);
                    absY2 += attributes[11];
                }
            }
            break;
        }

        case 12:
        case 14:
            // Draw focus rectangle
            if (currentFocus) {
                g.setColor(GameCanvas.colors[attributes[3]]);
                // The bar covers the taller of the icon (layout[6]) and the wrapped label, plus
                // attributes[2] above and below, starting at x 7.
                int textHeight = GameCanvas.fonts[attributes[10]].getHeight()
                        + Math.max(descLines.size() - 1, 0) * attributes[8];
                g.setColor(GameCanvas.colors[attributes[3]]);
                g.fillRect(atLeastSeven(0), parentY + attributes[1],
                        parent.contentWidth - 0, 2 * attributes[2]
                                + Math.max(layout[6], textHeight));
            }

            // checked selects the icon source at layout[3], layout[4] instead of layout[1],
            // layout[2].
            drawImageClipped(g, parentX + attributes[4],
                    parentY + attributes[5] + attributes[2],
                    checked ? layout[3] : layout[1],
                    checked ? layout[4] : layout[2], layout[5], layout[6],
                    GameCanvas.loadImage(highlightImage));
            if (labelText != null) {
                g.setColor(GameCanvas.colors[attributes[9]]);
                g.setFont(GameCanvas.fonts[attributes[10]]);
                // Label lines sit right of the icon and are drawn at their baseline; lineY
                // advances only after a line that had text.
                int lineY = parentY + attributes[5]
                        + attributes[2] + layout[6] + attributes[7];
                for (int i = 0; i < descLines.size(); i++) {
                    int[] rect = (int[]) descLines.elementAt(i);
                    if (rect[1] > rect[0]) {
                        g.drawString(labelText.substring(rect[0], rect[1]), parentX
                                + attributes[4] + layout[5] + attributes[6],
                                lineY, Graphics.BASELINE | Graphics.LEFT);
                        lineY += attributes[8];
                    }
                }
            }
            break;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Input handlers

    public boolean handleKey(int keyCode, boolean isFireKey, int x, int y, int keyChar) {
        // Returns true when the key was consumed. Branches are tried in order: open options menu,
        // soft keys on a screen, list navigation, then field navigation and editing on types 3 and
        // 8. keyCode -101 carries a number key in keyChar. isFireKey marks a fresh press; repeats
        // of arrow keys pass only through allowInput.
        int index;
        Sprite focused;

        // Options menu has focus
        if ((type == 2 || type == 3) && selected >= 0) {
            // Up and down move the highlight and stop at the ends without wrapping.
            if (keyCode == 1 && allowInput(isFireKey)) {
                // Up key
                if (selected > 0) {
                    selected--;
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
            else if (keyCode == 6 && allowInput(isFireKey)) {
                // Down key
                if (selected < optionValues.size() - 1) {
                    selected++;
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
            else if ((keyCode == 8 || keyCode == -6) && isFireKey) {
                // Select or left soft key - fire the selected option
                index = ((Integer) optionValues.elementAt(selected))
                        .intValue();
                // On a list, an option value of 0 or less acts like fire on the focused row (event
                // 1); any other value is sent with event 2. Either way the menu closes.
                if (type == 2 && index <= 0) {
                    handler.handleEvent(this, null, (byte) 1, focusIndex, 0);
                }
                else {
                    handler.handleEvent(this, null, (byte) 2, focusIndex, index);
                }
                selected = -1;
                GameCanvas.repaintNeeded = true;
                return true;
            }
            else if (keyCode == -7 && isFireKey) {
                // Options menu is visible, close it
                selected = -1;
                GameCanvas.repaintNeeded = true;
                return true;
            }
        }
        else if ((type == 2 || type == 3) && (keyCode == -6 || keyCode == -7)) {
            // Options menu is not visible, soft keys on a screen
            if (keyCode == -6) {
                // A repeat of the left soft key is ignored.
                if (!isFireKey)
                    return false;
                // Left soft key

                // There are multiple options
                if (optionValues.size() > 1) {
                    // Opens the menu on its first entry, committing any pending multi-tap
                    // character first.
                    selected = 0;
                    GameCanvas.repaintNeeded = true;
                    resetEdit(false);
                    return true;
                }
                else if (type == 2 && closeOnBack) {
                    // Activates the focused row only if focusIndex is in range; otherwise the key
                    // is not consumed.
                    if (focusIndex >= 0 && focusIndex < children.size()) {
                        handler.handleEvent(this, null, (byte) 1, focusIndex, 0);
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                }
                else if (optionValues.size() == 1) {
                    // With exactly one option, its value is sent directly without opening the
                    // menu.
                    resetEdit(false);
                    handler.handleEvent(this, null, (byte) 2, focusIndex,
                            ((Integer) optionValues.elementAt(0)).intValue());
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
            else if (backLabel != null && isFireKey) {
                // Right soft key, close the screen
                resetEdit(false);
                // The right soft key does nothing unless backLabel is set.
                handler.handleEvent(this, null, (byte) 2, focusIndex, cancelValue);
                GameCanvas.repaintNeeded = true;
                return true;
            }
        }
        else if (type == 2) {
            // List navigation
            if (keyCode == 1 && allowInput(isFireKey)) {
                // moveFocus may move focus, scroll, or both; false means neither changed.
                if (moveFocus(true, true)) {
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
            else if (keyCode == 6 && allowInput(isFireKey)) {
                if (moveFocus(false, true)) {
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
            else if (keyCode == 8 && isFireKey) {
                if (focusIndex >= 0 && focusIndex < this.children.size()) {
                    handler.handleEvent(this, null, (byte) 1, focusIndex, 0);
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
            else if (keyCode == -101 && isFireKey) {
                // Number keys select rows directly
                int numberBase = 0;
                // With a mask and five rows, keys 1 to 4 pick rows 1 to 4, labelled with the same
                // digits, and the mask key picks row 0. Without a mask, key 3 picks row 2,
                // labelled 3. Keys beyond the row count are not consumed.
                if (passwordMask != 0) {
                    if (keyChar == passwordMask) {
                        setFocusIndex(0, true);
                        handler.handleEvent(this, null, (byte) 1, focusIndex, 0);
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                    numberBase = 1;
                }
                if (keyChar >= 1 && keyChar <= 9 && keyChar <= this.children.size() - numberBase) {
                    setFocusIndex(keyChar + (numberBase - 1), true);
                    handler.handleEvent(this, null, (byte) 1, focusIndex, 0);
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
        }
        else if (type == 3 || type == 8) {
            // Screens support field navigation
            focused = getFocusedChild();

            // Move up
            if (keyCode == 1 && focused != null && allowInput(isFireKey)) {
                // Inside a type 13 container, up first moves within the container and only then to
                // the previous field.
                if (focused.type == 13) {
                    // Try to scroll within current widget
                    if (focused.focusIndex > 0) {
                        focused.setFocusIndex(focused.focusIndex - 1, false);
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                    if (moveFocus(true, true)) {
                        // Fallback to move field focus up
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                }
                else if (moveFocus(true, true)) {
                    // Move field focus up
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
            else if (keyCode == 6 && focused != null && allowInput(isFireKey)) {
                // Move down
                if (focused.type == 13) {
                    // Try to scroll within current widget
                    if (focused.focusIndex < focused.children.size() - 1) {
                        // Passing true lets updateScroll align the top of a row taller than the
                        // view.
                        focused.setFocusIndex(focused.focusIndex + 1, true);
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                    if (moveFocus(false, true)) {
                        // Fallback to move field focus down
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                }
                else if (moveFocus(false, true)) {
                    // Move to next children
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
            else if (keyCode == 8 && focused != null && isFireKey) {
                // Fire key
                if (focused.type == 13)
                    // Get focused child of widget
                    focused = focused.getFocusedChild();

                // Checkboxes (12) toggle; radio buttons (14) only switch on, so pressing an
                // already checked one is not consumed.
                if (focused.type == 12 || (focused.type == 14 && !focused.checked)) {
                    focused.checked = !focused.checked;
                    if (focused.type == 14) {
                        // Radio button case - uncheck all other radio buttons
                        Vector siblings = focused.parent.children;
                        // Every other child of the same parent is unchecked, leaving only this one
                        // checked.
                        for (index = 0; index < siblings.size(); index++) {
                            Sprite otherChild = (Sprite) siblings.elementAt(index);
                            if (otherChild != focused)
                                otherChild.checked = false;
                        }
                    }
                    // Fire off event for interested parties
                    handler.handleEvent(this, getFocusedChild(), (byte) 3,
                            focusIndex, focused.checked ? 1 : 0);
                    // The event above names the screen's focused child, which is the container
                    // rather than the row when a type 13 container is focused.
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
            }
            else if (focused != null && focused.type == 20
                    && (keyCode == 5 || keyCode == 2)
                    && isFireKey) {
                // Arrow keys on a value selector
                handler.handleEvent(this, focused, (byte) 3, focusIndex, keyCode);
                // Left and right on a type 20 item are passed on with the key code as the value;
                // this method does not change the value itself.
                GameCanvas.repaintNeeded = true;
                return true;
            }
            else if (focused != null && focused.type == 11) {
                // Number keys 0 to 9 and '#' are typed; a caret of -1 is first moved to 0.
                if (keyCode == -101 && isFireKey
                        && ((keyChar >= 0 && keyChar < keyChars.length) || keyChar == '#')) {
                    // Normal key
                    if (cursorPos < 0)
                        cursorPos = 0;
                    pressKey(keyChar);
                    GameCanvas.repaintNeeded = true;
                    // Fire off event for interested parties
                    handler.handleEvent(this, focused, (byte) 3, focusIndex, cursorPos);
                    return true;
                }
                // keyChar -8 deletes. With a pending character the one under the caret goes,
                // otherwise the one before it: "abc" with caret 3 and nothing pending deletes
                // index 2, giving "ab" and caret 2. With caret 0 and nothing pending, index is -1,
                // nothing is deleted and the caret becomes -1 until the next typed key.
                if (keyCode == -101 && keyChar == -8
                        && focused.fieldText.length() > 0 && isFireKey) {
                    // Backspace; if lastKey is -1, then we aren't scrolling through
                    // multiple items
                    index = lastKey >= 0 ? cursorPos : cursorPos - 1;
                    // The first-character case is tested first, so a one-character text always
                    // becomes empty here.
                    if (index == 0) {
                        // Delete on first char
                        focused.fieldText = focused.fieldText.length() == 1 ? ""
                                : focused.fieldText.substring(1);
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (index == focused.fieldText.length() - 1) {
                        // Delete on last char
                        focused.fieldText = focused.fieldText.substring(0,
                                focused.fieldText.length() - 1);
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (index > 0 && index < focused.fieldText.length() - 1) {
                        // Delete in middle
                        focused.fieldText = focused.fieldText
                                .substring(0, index)
                                + focused.fieldText.substring(index + 1,
                                        focused.fieldText.length());
                        GameCanvas.repaintNeeded = true;
                    }
                    // resetEdit may advance the caret, so cursorPos is set afterwards to the
                    // deletion point.
                    resetEdit(false);
                    cursorPos = index;
                    // Fire off event for interested parties
                    handler.handleEvent(this, focused, (byte) 3, focusIndex, cursorPos);
                    return true;
                }
                // Left first commits a pending character, which advances the caret, then steps
                // back one.
                if (keyCode == 2 && allowInput(isFireKey)) {
                    // Left key
                    if (cursorPos > 0) {
                        resetEdit(false);
                        cursorPos--;
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                }
                else if (keyCode == 5 && allowInput(isFireKey)) {
                    // Right key
                    if (lastKey >= 0) {
                        resetEdit(false);
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                    // At the end of a text-mode field, Right appends a space within maxLength and
                    // moves the caret after it.
                    if (cursorPos >= focused.fieldText.length()
                            && focused.inputMode == 0) {
                        // Add a space to allow further editing
                        if (focused.maxLength <= 0
                                || focused.fieldText.length() < focused.maxLength) {
                            focused.fieldText += ' ';
                            resetEdit(true);
                            GameCanvas.repaintNeeded = true;
                            // Fire off event for interested parties
                            handler.handleEvent(this, focused, (byte) 3,
                                    focusIndex, cursorPos);
                            return true;
                        }
                    }
                    else if (cursorPos < focused.fieldText.length()) {
                        cursorPos++;
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                }
                else if (lastKey >= 0
                        && System.currentTimeMillis() - lastKeyTime >= 1200) {
                    // Any other key, stop multi-tapping
                    resetEdit(false);
                    GameCanvas.repaintNeeded = true;
                    // Fire off event for interested parties
                    handler.handleEvent(this, focused, (byte) 3, focusIndex, cursorPos);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Advances a meter by one step; the time limit in paint still governs how fast the bar catches
     * up.
     */
    public void tick() {
        progress++;
        if (GameCanvas.currentScreen == this)
            canvas.repaint();
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Widget selection

    public void selectByValue(int value) {
        // Checks every child whose index equals value and unchecks the rest, so children sharing
        // an index are all checked together.
        for (int i = 0; i < children.size(); i++) {
            Sprite menuSprite = (Sprite) children.elementAt(i);
            menuSprite.checked = menuSprite.index == value;
        }
    }

    /**
     * Returns the index of the first checked child, or 0 when none is checked, the same result as
     * a checked child numbered 0.
     */
    public byte getSelectedValue() {
        for (int i = 0; i < children.size(); i++) {
            Sprite menuSprite = (Sprite) children.elementAt(i);
            if (menuSprite.checked)
                return menuSprite.index;
        }
        return 0;
    }

    /**
     * When the focused element is fully in view in the direction of travel, focus advances and the
     * recursive call scrolls toward the new element; otherwise only the scroll moves. An element
     * taller than the view is thus scrolled through in steps before focus leaves it. Returns true
     * if focus or scroll changed.
     */
    private boolean moveFocus(boolean isUp, boolean selectFirstChild) {
        int position = childPosition(focusIndex);
        int size = childExtent(focusIndex);
        if (selectFirstChild && isInView(position, size, isUp)) {
            boolean result = advanceFocus(isUp);
            return moveFocus(isUp, false) || result;
        }

        return adjustScroll(position, size, isUp);
    }

    /**
     * Lists take the next row; screens skip hidden children and type 10 text items. Focus does not
     * wrap at either end.
     */
    private boolean advanceFocus(boolean isUp) {
        Sprite sprite;
        int increment = isUp ? -1 : 1;
        for (int i = focusIndex + increment; i >= 0 && i < children.size(); i += increment) {
            if (type == 2) {
                focusIndex = i;
                return true;
            }

            sprite = (Sprite) children.elementAt(i);
            if (sprite.visible && sprite.type != 10) {
                focusIndex = i;
                resetEdit(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls at most 40 px per call. Going down with view 120, scrollY 0 and an element at 200 of
     * height 30, the element is below the view, so scrollY becomes min(40, 200, height - 120) = 40
     * when content is at least 160 tall. Going up scrolls once the element is above the view or
     * ends in its top third.
     */
    private boolean adjustScroll(int sprPosition, int sprHeight, boolean isUp) {
        short mh = this.layout[2];
        int offset = sprPosition - scrollY; // sprite y-offset in view
        int newScrollY = scrollY;
        if (isUp) {
            if (offset < 0
                            || offset + sprHeight < mh / 3) {
                newScrollY = Math.max(Math.max(scrollY - 40, sprPosition
                        + Math.min(mh, sprHeight) - mh), 0);
            }
        }
        else if (offset + sprHeight > mh
                        || offset > mh * 2 / 3) {
            newScrollY = Math.min(Math.min(scrollY + 40, sprPosition
                    + Math.max(sprHeight, mh) - mh), Math.max(height - mh, 0));
        }

        // Redraw screen
        boolean result = newScrollY != scrollY;
        scrollY = newScrollY;
        return result;
    }

    /**
     * Up checks the element's top against the view top; down checks its bottom against the view
     * bottom.
     */
    private boolean isInView(int sprPosition, int sprHeight, boolean isUp) {
        if (isUp) {
            return sprPosition >= scrollY;
        }
        else {
            return sprPosition + sprHeight <= scrollY + this.layout[2];
        }
    }

    /**
     * Top of the focus element in content coordinates, used with childExtent to decide whether to
     * move focus or scroll.
     */
    private int childPosition(int childIndex) {
        int y = 0;
        if (type == 3) {
            // Text items directly above are part of this element; if they
            // reach the top, measure from the top
            boolean atTop = childIndex == 0;
            // Only when the run of type 10 items above reaches index 0 does the position become 0;
            // after any other kind of item the child's own posY is used. For children text, text,
            // field, focusing the field measures from 0.
            for (int i = childIndex - 1; i >= 0
                    && ((Sprite) children.elementAt(i)).type == 10; i--) {
                if (i == 0)
                    atTop = true;
            }

            if (atTop)
                childIndex = 0;

            // Index 0 always reports 0 rather than its posY, so the top padding is included.
            y = childIndex == 0 ? 0 : ((Sprite) children.elementAt(childIndex)).posY;
        }
        else if (type == 2) {
            short[] values = selectAttributes(8);
            int offset = attributeOffset(8);
            // List rows sit at layout[4] plus the index times row height plus gap.
            y = layout[4] + childIndex
                    * (values[offset + 11] + this.layout[5]);
        }
        return y;
    }

    /**
     * Height of the focus element, widened by adjacent type 10 items only when they run to either
     * end of the children.
     */
    private int childExtent(int childIndex) {
        // Child at given index might physically be comprised of more
        // than one visible sprite, so do some extra work to find the
        // bounds of the focused element
        int extent = 0;
        if (type == 3) {
            boolean atTop = childIndex == 0;
            for (int i = childIndex - 1; i >= 0
                    && ((Sprite) children.elementAt(i)).type == 10; i--) {
                if (i == 0)
                    atTop = true;
            }
            int first = atTop ? 0 : childIndex;

            // Go in the other direction over the text items below
            boolean atBottom = childIndex == children.size() - 1;
            for (int i = childIndex + 1; i <= children.size() - 1
                    && ((Sprite) children.elementAt(i)).type == 10; i++) {
                if (i == children.size() - 1)
                    atBottom = true;
            }
            int last = atBottom ? children.size() - 1 : childIndex;

            // With text at 0 of height 20, a field at 24, and text at 58 of height 20, focusing
            // the field gives first 0 and last 2, so the extent is 58 + 20 + 0 = 78.
            if (last > first) {
                extent += ((Sprite) children.elementAt(last)).posY
                        - ((Sprite) children.elementAt(first)).posY;
            }
            extent += ((Sprite) children.elementAt(last)).height;
            // When measuring from the top, the first child's posY is added so the top padding is
            // covered.
            if (first == 0) {
                extent += ((Sprite) children.elementAt(first)).posY;
            }
        }
        else if (type == 2) {
            // A list row's extent is the row height alone, without the gap.
            extent = selectAttributes(8)[attributeOffset(8) + 11];
        }
        return extent;
    }

    public Sprite getFocusedChild() {
        // Null when the node has no children vector or focusIndex is out of range.
        return children != null && focusIndex >= 0 && focusIndex < children.size()
                ? (Sprite) children.elementAt(focusIndex) : null;
    }

    public void setFocusIndex(int index, boolean forward) {
        focusIndex = index;

        // On type 3 screens the index must name a child, because the child is used without a null
        // check. Entering a container backward focuses its last row; entering forward focuses its
        // first.
        if (type == 3) {
            Sprite focused = getFocusedChild();
            if (focused.type == 13) {
                if (!forward && !focused.children.isEmpty())
                    focused.focusIndex = focused.children.size() - 1;
                else
                    focused.focusIndex = 0;
            }
            // Stop multi-tapping
            resetEdit(true);
        }

        // Update the scroll position
        if (layout != null)
            updateScroll(forward);
    }

    private void updateScroll(boolean forward) {
        Sprite screenSprite = this;
        // A container scrolls its parent screen, so all checks use screenSprite's view and
        // scrollY.
        if (type == 13)
            screenSprite = parent;

        // 1) Verify correct focus index
        if (focusIndex >= 0 && children.size() != 0) {
            if (focusIndex >= children.size())
                focusIndex = children.size() - 1;
        }
        else {
            focusIndex = 0;
        }

        // 2) Verify correct scroll position
        if (focusIndex == 0 && screenSprite.focusIndex == 0
                && (screenSprite.type != 3 || forward
                        || screenSprite.getFocusedChild() != null
                                && screenSprite.getFocusedChild().height < screenSprite.layout[2])
                || screenSprite.height <= screenSprite.layout[2]) {
            // && binds tighter than ||: scrollY returns to 0 when content fits the view, or when
            // the first element is focused at both levels, except when moving backward on a type 3
            // screen onto a first child at least as tall as the view.
            screenSprite.scrollY = 0;
        }
        else {
            int top = 0;
            int scrollHeight = 0;
            if (screenSprite.type == 3) {
                // If the focused child is a widget with children, let it scroll
                Sprite focused = getFocusedChild();
                // A focused container with rows handles its own scroll through its row focus.
                if (focused.type == 13 && focused.children != null
                                && !focused.children.isEmpty()) {
                    focused.updateScroll(forward);
                    return;
                }

                top = focused.posY;
                scrollHeight = focused.height;
            }
            else if (type == 2) {
                scrollHeight = selectAttributes(8)[attributeOffset(8) + 11];
                top = layout[4] + focusIndex
                        * (scrollHeight + layout[5]);
            }
            // An element taller than the view aligns its top when moving forward and its bottom
            // when moving back. Otherwise the view moves just enough: with view 120, scrollY 50
            // and an element at 180 of height 30, the bottom 210 exceeds 170, so scrollY becomes
            // 90.
            if (scrollHeight > screenSprite.layout[2]) {
                if (forward) {
                    screenSprite.scrollY = Math.min(top,
                            screenSprite.height - screenSprite.layout[2]);
                }
                else {
                    screenSprite.scrollY = Math.max(top + scrollHeight
                                    - screenSprite.layout[2], 0);
                }
            }
            else if (top < screenSprite.scrollY) {
                screenSprite.scrollY = Math.min(top, screenSprite.height
                        - screenSprite.layout[2]);
            }
            else if (top + scrollHeight > screenSprite.scrollY
                            + screenSprite.layout[2]) {
                screenSprite.scrollY = Math.max(top + scrollHeight
                        - screenSprite.layout[2], 0);
            }
        }
    }

    private boolean isChildVisible(int offsetIndex, boolean completelyVisible) {
        // Null children or an index out of range count as not visible.
        if (children == null || offsetIndex < 0
                || offsetIndex >= children.size())
            return false;

        // The element's top y and height y2 come from posY and height on container screens, or
        // from the row grid on lists.
        int y = 0;
        int y2 = 0;
        if (type == 3) {
            Sprite menuSprite = (Sprite) children.elementAt(offsetIndex);
            y = menuSprite.posY;
            y2 = menuSprite.height;
        }
        else if (type == 2) {
            y2 = selectAttributes(8)[attributeOffset(8) + 11];
            y = layout[4] + offsetIndex
                    * (y2 + layout[5]);
        }

        // Bottom of the visible area
        int viewBottom = scrollY + canvas.getGameAreaHeight() - layout[1];

        // Check for visibility
        if (completelyVisible)
            return y >= scrollY && y + y2 <= viewBottom;
        // Partly visible means the element spans the view, or its top or bottom lies inside it;
        // the view bottom here uses the game-area height below layout[1], not layout[2].
        return y <= scrollY && y + y2 >= viewBottom
                || y >= scrollY && y <= viewBottom
                || y + y2 >= scrollY && y + y2 <= viewBottom;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Layout

    public boolean layout(boolean reset) {
        // The first call fetches layout from the canvas and forces a full layout. Children are
        // laid out first, and any that reset set reset here too, so the screen then reruns
        // layoutAt from its own position and fixes the scroll. Returns whether anything was reset.
        if (this.layout == null) {
            reset = true;
            canvas.applyScreenLayout(this);
        }

        // First lay out children
        if (type == 3 || type == 13) {
            for (int i = 0; i < children.size(); i++) {
                Sprite menuSprite = (Sprite) children.elementAt(i);
                menuSprite.parent = this;
                if (menuSprite.layout(reset))
                    reset = true;
            }
        }

        // Then lay out the screen itself
        if (reset && (type == 3 || type == 2)) {
            // Update contentWidth and layout everything
            contentWidth = canvas.getWidth();
            // Type 3 screens use a fixed content width of 135 instead of the canvas width.
            if (type == 3)
                contentWidth = 135;
            layoutAt(posX, posY);
            updateScroll(true);
        }

        return reset;
    }

    // Measure width of options menu (open position)
    public void measureOptionWidths() {
        // Sizes the open options menu to the widest option in the selected-entry font; with one
        // option the width stays 0.
        layout(false);
        if (hasAttribute(128)) {
            optionsWidth = 0;
            if (options.size() > 1) {
                for (int i = 0; i < options.size(); i++) {
                    String optionStr = (String) options.elementAt(i);
                    optionsWidth = Math.max(optionsWidth, GameCanvas.fonts[selectAttributes(128)[attributeOffset(128) + 10]].stringWidth(optionStr));
                }
            }
        }
    }

    /**
     * Places this node at (x, y) and sets height to its content height plus padding. Containers
     * lay out visible children one below another with the running y, so each child's posY depends
     * on everything above it; leaf items measure their text, box or image.
     */
    public void layoutAt(int x, int y) {
        // Set instance variables
        this.posX = x;
        this.posY = y;
        int contentHeight = 0;
        int additionalHeight = 0;

        switch (type) {
        case 2:
        case 3:
            // Screens start content at layout[3], layout[4] and count the top offset in their
            // height.
            x += layout[3];
            y += layout[4];
            additionalHeight += layout[4];
            break;
        case 10:
        case 11:
        case 13:
        case 17:
        case 20:
            // Offset current position
            x += attributes[18];
            // The item's height gains attributes[20] above and attributes[21] below.
            y += attributes[20];

            // Include top and bottom padding
            additionalHeight += attributes[20] + attributes[21];

            if (labelText != null) {
                if (attributes[3] == 16) {
                    // Wrap text accordingly
                    int availableWidth = parent.contentWidth - x
                            - attributes[1] - attributes[19];
                    // The available width is what remains of the parent's width: with parent width
                    // 135, x 10, label offset 2 and right margin 5, the label wraps at 118 pixels.
                    wrapText(labelText, GameCanvas.fonts[attributes[6]], availableWidth);

                    int labelHeight = attributes[2] + Math.max(descLines.size() - 1, 0)
                                    * attributes[11];
                    // Content starts below the label, and the switch is left early, so x is not
                    // moved past the label.
                    y += labelHeight + attributes[16];
                    // Add label height
                    additionalHeight += labelHeight + attributes[16];
                    break;
                }
                if (attributes[3] == 4) {
                    // Offset text label
                    x += attributes[1] + GameCanvas.fonts[attributes[6]].stringWidth(labelText) + attributes[13];
                }
            }
            break;
        case 12:
            // Type 12 shifts only its stored posX by 7; the x used for measuring below is
            // unchanged.
            this.posX += 7;
            break;
        }

        if (type != 3 && type != 2 && type != 13) {
            if (type != 14 && type != 12) {
                if (type == 20) {
                    int fontHeight = GameCanvas.fonts[layout[8]].getHeight();
                    contentHeight = layout[1] + Math.max(layout[2], fontHeight);
                    contentWidth = fieldText == null ? 0 : GameCanvas.fonts[layout[8]].stringWidth(fieldText);
                }
                else if (type == 11) {
                    // columns of 0 or 20 with maxLength 8 both become 8; a maxLength of 0 or less
                    // leaves columns as set.
                    if ((columns <= 0 || columns > maxLength) && maxLength > 0)
                        columns = maxLength;
                    contentHeight = layout[2] + 2 * layout[7]
                            + GameCanvas.fonts[layout[10]].getHeight();
                    // Without columns, the field fills the remaining parent width; otherwise it is
                    // columns cells of layout[3] pixels plus the left offset, capped at that
                    // width.
                    contentWidth = columns <= 0 ? parent.contentWidth - x
                            - layout[1]
                            - attributes[19] : Math.min(layout[1]
                            + (columns * layout[3]),
                            parent.contentWidth - x - layout[1] - attributes[19]);
                }
                else if (type == 10) {
                    // Wrap text accordingly
                    int availableWidth = parent.contentWidth - x
                            - layout[1] - attributes[19];
                    wrapText(fieldText, GameCanvas.fonts[layout[6]], availableWidth);
                    // Height is one line plus layout[3] per extra line; width is the widest
                    // wrapped line plus the left offset.
                    contentHeight = layout[2] + Math.max(wrapLines.size() - 1, 0)
                            * layout[3];
                    contentWidth = 0;

                    for (int i = 0; i < wrapLines.size(); i++) {
                        int[] rect = (int[]) wrapLines.elementAt(i);
                        if (rect[1] > rect[0]) {
                            int stringWidth = GameCanvas.fonts[layout[6]].stringWidth(fieldText
                                    .substring(rect[0], rect[1]));
                            if (stringWidth > contentWidth)
                                contentWidth = stringWidth;
                        }
                    }
                    contentWidth += layout[1];
                }
                else {
                    // The remaining leaf types, such as 17, take the whole image size when
                    // layout[5] is 0, or the layout[5] by layout[6] region otherwise.
                    contentHeight = layout[2]
                            + (layout[5] == 0 ? GameCanvas.loadImage(imageIndex).getHeight()
                                    : (int) layout[6]);
                    contentWidth = layout[1] + (layout[5] == 0 ? GameCanvas.loadImage(imageIndex).getWidth()
                            : (int) layout[5]);
                }
            }
            else {
                // Toggles give the label the width left after the icon and twice the side gap;
                // their height is the taller of icon and label, plus padding.
                contentWidth = parent.contentWidth - x - attributes[4]
                        - layout[5] - 2 * attributes[6];
                wrapText(labelText, GameCanvas.fonts[attributes[10]], contentWidth);

                int textHeight = GameCanvas.fonts[attributes[10]].getHeight()
                        + Math.max(descLines.size() - 1, 0)
                        * attributes[8];
                // Add top and bottom padding
                contentHeight = 2 * attributes[2] + Math.max(layout[6], textHeight)
                        + layout[7];
            }
        }
        else {
            // Add up the heights of all of the children
            short rowHeight = 0;
            if (type == 2) {
                // Lists count rows of the mask 8 row height without laying out their String rows.
                rowHeight = selectAttributes(8)[attributeOffset(8) + 11];
            }
            else if (type == 13) {
                contentWidth = parent.contentWidth;
            }

            int widest = -1;
            for (int i = 0; i < children.size(); i++) {
                if (type != 3 && type != 13) {
                    // List rows all have the same height
                    y += rowHeight;
                    contentHeight += rowHeight;
                }
                else {
                    Sprite menuSprite = (Sprite) children.elementAt(i);
                    // Only use visible children
                    if (!menuSprite.visible)
                        continue;

                    // Layout individual children
                    menuSprite.layoutAt(x, y);
                    // Hidden children were skipped entirely, adding neither height nor a gap.
                    y += menuSprite.height;
                    contentHeight += menuSprite.height;
                    if (menuSprite.contentWidth > widest)
                        widest = menuSprite.contentWidth;
                }

                // Gaps go only between entries: layout[1] inside containers, layout[5] on screens
                // and lists.
                if (i < children.size() - 1) {
                    if (type == 13) {
                        y += layout[1];
                        contentHeight += layout[1];
                    }
                    else {
                        y += layout[5];
                        contentHeight += layout[5];
                    }
                }
            }

            // Help text wraps to the canvas width less value 3 of the block on each side.
            if (helpText != null && hasAttribute(256)) {
                int offset = attributeOffset(256);
                short[] values = selectAttributes(256);
                // Wrap long help text to screen size (minus margins)
                wrapText(helpText, GameCanvas.fonts[values[offset + 6]], canvas.getWidth() - 2 * values[offset + 3]);
            }

            if (type == 13) {
                contentWidth = parent.contentWidth;
            }
        }

        switch (type) {
        case 10:
        case 11:
        case 13:
        case 17:
        case 20:
            if (detailText != null) {
                // Placement 8 wraps the detail in the space right of the content and makes the
                // height at least the detail's height; placement 32 adds the gap and the detail
                // height below.
                if (attributes[9] == 8) {
                    // Wrap text accordingly
                    int availableWidth = parent.contentWidth - x
                            - contentWidth - attributes[15] - attributes[7] - attributes[19];
                    wrapText(detailText, GameCanvas.fonts[attributes[13]], availableWidth);

                    contentHeight = Math.max(attributes[8] + Math.max(extraLines.size() - 1, 0)
                                    * attributes[11], contentHeight);
                    break;
                }
                if (attributes[9] == 32) {
                    // Wrap text accordingly
                    int availableWidth = parent.contentWidth - x - attributes[7] - attributes[19];
                    wrapText(detailText, GameCanvas.fonts[attributes[13]], availableWidth);

                    int detailHeight = attributes[8] + Math.max(extraLines.size() - 1, 0)
                                    * attributes[11];
                    additionalHeight += attributes[17] + detailHeight;
                }
            }
            break;
        }

        // Set instance's height variable
        height = contentHeight + additionalHeight;
    }

    /**
     * Fills the line vector chosen by which field theString is, compared by reference, so an equal
     * but separate string goes to wrapLines; null wraps as empty. Breaks after spaces, after
     * hyphens (which stay on their line) and at '\n'; a word too wide alone is cut where it fits,
     * at least one character per line. A width of 0 or less yields one line.
     */
    public void wrapText(String theString, Font theFont, int theSpace) {
        if (theString == null)
            theString = "";
        Vector lines = wrapLines;
        if (theString == detailText) {
            lines = extraLines;
        }
        else if (theString == labelText) {
            lines = descLines;
        }

        if (lines == null) {
            lines = new Vector();
            if (theString == detailText) {
                extraLines = lines;
            }
            else if (theString == labelText) {
                descLines = lines;
            }
            else {
                wrapLines = lines;
            }
        }
        lines.removeAllElements();

        if (theSpace <= 0) {
            lines.addElement(new int[] { 0, theString.length() });
            return;
        }

        // With 6-pixel characters, width 30 and "ab cd ef": "ab" and "ab cd" fit and mark breaks
        // at 2 and 5; "ab cd ef" is 48 wide, so line {0, 5} is emitted and the next starts at 6;
        // at the end "ef" fits and {6, 8} is emitted.
        int lineStart = 0;
        int lastBreak = 0;
        int breakSkip = 0;
        int index = 0;
        // The loop runs until lineStart passes the text length, which happens once the final line
        // ends one past it.
        while (lineStart <= theString.length()) {
            char ch = index >= theString.length() ? '\0' : theString.charAt(index);
            if (ch != ' ' && ch != '-' && index < theString.length() && ch != '\n') {
                index++;
                continue;
            }

            // Skip spaces at beginning of line
            if (index == lineStart && ch != '\n' && index < theString.length()) {
                // Spaces and hyphens at the start of a line are skipped without being measured.
                while (index < theString.length()
                        && (theString.charAt(index) == ' ' || theString.charAt(index) == '-')) {
                    index++;
                }
                continue;
            }

            // A hyphen stays on the line
            int wordEnd = Math.min(ch == '-' ? index + 1 : index, theString.length());
            int width = 0;
            if (wordEnd > lineStart && wordEnd <= theString.length()) {
                width = theFont.stringWidth(theString.substring(lineStart, wordEnd));
            }
            if (width <= theSpace) {
                if (index < theString.length() && ch != '\n') {
                    // Word fits, remember the break and continue
                    lastBreak = wordEnd;
                    // After a space, the next line starts one character later, skipping it; after
                    // a hyphen nothing is skipped.
                    breakSkip = ch == '-' ? 0 : 1;
                    index = wordEnd + 1;
                    continue;
                }
                // End of text or explicit line break
                lines.addElement(new int[] { lineStart, index });
                // The line ends before a newline or at the end of the text; the next one starts
                // after the newline.
                int next = wordEnd + 1;
                lastBreak = next;
                index = next;
                lineStart = next;
                continue;
            }

            if (lastBreak > lineStart) {
                // Break at the last word boundary that fit
                lines.addElement(new int[] { lineStart, lastBreak });
                int next = lastBreak + breakSkip;
                lastBreak = next;
                index = next;
                lineStart = next;
                continue;
            }

            // Word is too long for a line, squeeze in as many characters as fit
            index--;
            // Shortens the piece one character at a time until it fits.
            while (index > lineStart
                    && theFont.stringWidth(theString.substring(lineStart, index)) > theSpace) {
                index--;
            }

            // At least one character is kept, so the loop always progresses.
            if (index == lineStart)
                index++;
            else if (index < lineStart)
                index = lineStart + 1;

            lines.addElement(new int[] { lineStart, index });
            lastBreak = index;
            lineStart = index;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Text entry

    private void resetEdit(boolean moveCursorToEnd) {
        // Only screens (3 and 8) hold edit state. With moveCursorToEnd false, a pending character
        // is committed by moving the caret past it; with true, the caret jumps to the end of the
        // focused text field, turning null text into empty, or to -1 when no text field has focus.
        if (type == 3 || type == 8) {
            Sprite focused = getFocusedChild();
            if (lastKey >= 0 && !moveCursorToEnd) {
                // Accept the multi-tapped character
                if (focused != null && focused.type == 11
                        && focused.fieldText != null) {
                    if (cursorPos < focused.fieldText.length())
                        cursorPos++;
                }
                else {
                    cursorPos = -1;
                }
            }

            lastKey = -1;
            cycleIndex = 0;
            lastKeyTime = 0;
            if (moveCursorToEnd) {
                if (focused != null && focused.type == 11) {
                    if (focused.fieldText == null) {
                        focused.fieldText = "";
                        cursorPos = 0;
                    }
                    else {
                        cursorPos = focused.fieldText.length();
                    }
                }
                else {
                    cursorPos = -1;
                }
            }
        }
    }

    /**
     * Handles one number key in the focused field. A new key first commits the pending one and
     * must pass the limits below; the same key again replaces the pending character with the next
     * one in its set.
     */
    private void pressKey(int whichKey) {
        int index;
        boolean multiTap = false;
        Sprite focused = getFocusedChild();

        if (whichKey != lastKey) {
            // New char
            resetEdit(false);

            // Check if field is too long
            if (focused.maxLength > 0
                    && (focused.fieldText.length() >= focused.maxLength
                            || (focused.inputMode == 1
                                    && focused.decimalDigits > 0
                                    && whichKey >= 0 && whichKey <= 9
                                    && (focused.fieldText.indexOf('.') < 0 || cursorPos <= focused.fieldText
                                            .indexOf('.')) && focused.fieldText.length() >= focused.maxLength
                                    - focused.decimalDigits - 1))) {
                // Rejects when the field is full, or when a numeric field with decimals already
                // has its whole part full: maxLength 6 with 2 decimals allows 3 digits before the
                // point.
                return;
            }

            // Check if key isn't a digit in a numeric field, only '#' for a decimal point is allowed
            if (focused.inputMode == 1 && whichKey > 9
                    && (focused.inputMode != 1 || whichKey != '#'
                            || focused.fieldText.indexOf('.') >= 0 || focused.decimalDigits <= 0
                            || cursorPos < focused.fieldText.length() - focused.decimalDigits)) {
                // In a numeric field only digits and '#' pass, and '#' only when there is no point
                // yet, decimals are enabled and at most decimalDigits characters follow the caret.
                // With "1234" and 2 decimals, a point is refused at caret 1 and accepted at caret
                // 2.
                return;
            }

            // Check if field isn't numeric and key has no characters
            if (focused.inputMode != 1
                            && (whichKey < 0 || whichKey >= keyChars.length)
                            && whichKey != '0') {
                // In text mode, keys outside 0 to 9, such as '#', add nothing.
                return;
            }

            // Check if field is numeric and too many decimal digits
            if (focused.inputMode == 1
                    && whichKey >= 0 && whichKey <= 9 && focused.decimalDigits > 0) {
                // Rejects a digit after the point once decimalDigits digits follow it: "1.25" with
                // 2 decimals refuses a digit at caret 4.
                index = focused.fieldText.indexOf('.');
                if (index >= 0 && cursorPos > index && focused.fieldText.length()
                        - index > focused.decimalDigits)
                    return;
            }

            // Alright, accept the new char
            lastKey = whichKey;
            cycleIndex = 0;
        }
        else {
            // Multi-tap
            multiTap = true;
            // Each press moves to the next character and wraps: key 2 gives a, b, c, 2, A, B, C,
            // then a again.
            cycleIndex++;
            if (cycleIndex >= keyChars[lastKey].length())
                cycleIndex = 0;
        }

        // Insert/append new characters
        if (focused.fieldText == null)
            focused.fieldText = "";
        // A new key inserts at the caret; a repeated key overwrites the character there. With
        // "hat" and caret 1, the first press of key 2 gives "haat", the second "hbat". The caret
        // stays on the inserted character until it is committed.
        StringBuffer buffer = new StringBuffer(focused.fieldText.length() + 1);
        if (cursorPos > 0) {
            buffer.append(focused.fieldText.substring(0, cursorPos));
        }
        buffer.append(focused.inputMode == 1 && whichKey == '#'
                ? '.'
                : focused.inputMode == 1 ? (char) ('0' + whichKey) : whichKey == '0' ? ' '
                        : keyChars[lastKey].charAt(cycleIndex));

        if (cursorPos < focused.fieldText.length() - (multiTap ? 1 : 0)) {
            buffer.append(focused.fieldText.substring(cursorPos + (multiTap ? 1 : 0)));
        }
        focused.fieldText = buffer.toString();

        // Numeric input doesn't multi-tap
        if (focused.inputMode != 1 && whichKey != '0') {
            // Text mode records the time for the 1200 ms timeout; numeric input commits at once,
            // which advances the caret.
            lastKeyTime = System.currentTimeMillis();
        }
        else {
            resetEdit(false);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Misc
    public short[] selectAttributes(int mask) {
        // Prefers the sprite's own attributes when their mask has the bit, otherwise layout;
        // attributeOffset makes the same choice, so the pair stays consistent.
        return (attributes[0] & mask) != 0 ? attributes
                : layout;
    }

    public boolean hasAttribute(int mask) {
        // True if either array's mask has the bit.
        return (attributes[0] & mask) != 0 || (layout[0] & mask) != 0;
    }

    public int attributeOffset(int attr) {
        // Sums the sizes of the present blocks below attr, starting after the mask word, or after
        // the five header words when reading a screen's layout. For a list reading mask 8 from
        // layout with masks 1, 2, 4 and 8 set: 6 + 6 + 4 + 4 = 20. attr must be a single bit.
        boolean useAttributes = (attributes[0] & attr) != 0;
        short attrFlags = useAttributes ? attributes[0] : this.layout[0];

        // Skip the screen header values unless the sprite's own attributes are used
        int i = (type != 2 && type != 3) || useAttributes
                        ? 1
                        : 6;
        int bits = 0;

        // Log base 2 of attribute
        for (int mask = attr; mask > 1; mask /= 2) {
            bits++;
        }

        // Add sizes of all lower attributes that are present
        while (attr > 1) {
            attr /= 2;
            bits--;
            if ((attrFlags & attr) != 0) {
                i += offsets[bits];
            }
        }
        return i;
    }

    public String toString() {
        return "Sprite " + type + " " + index;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Utils

    public static void drawImageClipped(Graphics g, int x, int y,
            int sourceX, int sourceY, int width, int height, Image imgSource) {
        // Get valid drawing ranges
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Draws the width by height region at (sourceX, sourceY) of the image at (x, y) after
        // trimming it to the current clip, then restores the clip. With clip x 10, x 4, width 20
        // and sourceX 50, it draws 14 pixels at x 10 from source x 56.
        if (x < clipX) {
            width -= clipX - x;
            sourceX += clipX - x;
            x = clipX;
        }
        if (y < clipY) {
            height -= clipY - y;
            sourceY += clipY - y;
            y = clipY;
        }
        if (width > 0 && x + width > clipX + clipWidth)
            width -= x + width - (clipX + clipWidth);
        if (height > 0 && y + height > clipY + clipHeight)
            height -= y + height - (clipY + clipHeight);

        // Draw
        if (width > 0 && height > 0) {
            // The image is placed so the source point lands on (x, y), and the narrowed clip shows
            // only the region.
            g.clipRect(x, y, width, height);
            g.drawImage(imgSource, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws text whose lines is a Vector of Integer end offsets, one per line; null draws the
     * string as a single line. Lines advance by the font height from the vertically aligned start.
     */
    public static void drawWrappedText(Graphics g, String theString,
            int theX, int theY,
            int columnWidth, int columnHeight, int alignType, Vector lines) {
        theString.length();

        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int lineCount = lines == null ? 1 : lines.size();
        int baseLine = lineHeight * (lineCount - 1) + font.getBaselinePosition();

        int lineStart = 0;
        int lineEnd = 0;
        int visibleLines = lineCount;
        int direction = Graphics.TOP;
        int y = theY;
        // Vertical alignment
        if ((alignType & Graphics.TOP) == Graphics.TOP) {
            lineStart = 0;
            lineEnd = visibleLines;
        }
        else if ((alignType & Graphics.BOTTOM) == Graphics.BOTTOM) {
            lineEnd = lineCount;
            lineStart = lineEnd - visibleLines;
            y += columnHeight - baseLine;
        }
        else if ((alignType & Graphics.BASELINE) == Graphics.BASELINE) {
            lineStart = visibleLines / 2 - visibleLines / 2;
            lineEnd = lineStart + visibleLines;
            int centeredY = y + (columnHeight - baseLine) / 2;
            int fontIndex = GameCanvas.fontIndex(font);
            y = centeredY + GameCanvas.keyStates[fontIndex];
            if (y < theY) {
                y = theY;
            }
        }

        // Horizontal alignment
        int x = theX;
        // Horizontal anchor: LEFT draws from theX, RIGHT from the column's right edge, HCENTER
        // from its middle.
        if ((alignType & Graphics.LEFT) == Graphics.LEFT) {
            direction |= Graphics.LEFT;
        }
        else if ((alignType & Graphics.RIGHT) == Graphics.RIGHT) {
            x += columnWidth;
            direction |= Graphics.RIGHT;
        }
        else if ((alignType & Graphics.HCENTER) == Graphics.HCENTER) {
            x += columnWidth / 2;
            direction |= Graphics.HCENTER;
        }

        int clipRight = g.getClipX() + g.getClipWidth();
        int clipBottom = g.getClipY() + g.getClipHeight();
        int right = x + columnWidth;
        int lastLineBreak = 0;
        if (lineStart > 0) { // Find character offset for currently displayed substring
            lastLineBreak = lines == null ? theString.length() : ((Integer) lines.elementAt(lineStart - 1)).intValue();
        }

        for (int i = lineStart; i < lineEnd; i++) {
            int lineBreak = lines == null ? theString.length() : ((Integer) lines.elementAt(i)).intValue();
            // Only draw lines that are within the clipping bounds
            int vertical = (y - clipBottom) * (y + lineHeight - g.getClipY());
            // Each product is 0 or negative when the line overlaps the clip along that axis; a
            // line is drawn when it overlaps on either axis.
            int horizontal = (x - clipRight) * (right - g.getClipX());
            if (vertical <= 0 || horizontal <= 0) {
                // A trailing space or newline is left out by drawing one character fewer.
                int lastChar = lineBreak - 1;
                // Don't draw trailing space characters
                if (theString.charAt(lastChar) != ' '
                        && theString.charAt(lastChar) != '\n') {
                    g.drawChars(theString.toCharArray(), lastLineBreak, lineBreak
                            - lastLineBreak, x, y, direction);
                }
                else {
                    g.drawChars(theString.toCharArray(), lastLineBreak, lastChar
                            - lastLineBreak, x, y, direction);
                }
            }
            lastLineBreak = lineBreak;
            y += lineHeight;
        }
    }

    /**
     * Returns null after logging when the resource cannot be read.
     */
    public static synchronized Image loadImage(String resName) {
        try {
            return Image.createImage(resName);
        }
        catch (IOException ioe) {
            RecordLogger.log("Error getting image " + resName);
            return null;
        }
    }

    private int atLeastSeven(int x) {
        return Math.max(x, 7);
    }

    /**
     * A fresh press always passes; a repeat passes only 400 ms after the last accepted input. Each
     * pass records the time.
     */
    public boolean allowInput(boolean firstKeyDown) {
        if (!firstKeyDown
                        && System.currentTimeMillis() - lastActionTime < 400)
            return false;
        lastActionTime = System.currentTimeMillis();
        return true;
    }

    public void onAction(int actionCode) {
    }

    /**
     * Ignores bounds and requests a full repaint.
     */
    public void markDirty(int[] bounds) {
        GameCanvas.repaintNeeded = true;
    }

    /**
     * Moves focus by Widget index values, not by list position: focusIndex -1 goes to the first
     * item, the last item keeps focus, and otherwise the next item in menuItems is selected after
     * moveFocus runs on the old one.
     */
    public void selectNextItem() {
        if (menuItems.size() == 0) {
            return;
        }

        // If focusIndex is -1, then give focus to the first item in list
        if (focusIndex == -1) {
            focusIndex = ((Widget) menuItems.elementAt(0)).index;
            GameCanvas.repaintNeeded = true;
            return;
        }

        // Find the currently focused item
        Widget tempItem = null;
        int oldFocusIndex;
        for (oldFocusIndex = 0; oldFocusIndex < menuItems.size(); oldFocusIndex++) {
            tempItem = (Widget) menuItems.elementAt(oldFocusIndex);
            if (tempItem.index == focusIndex) {
                break;
            }
        }

        // Give focus to next highest index
        Widget tempItem2 = null;
        if (oldFocusIndex < menuItems.size() - 1) {
            oldFocusIndex++;
            tempItem2 = (Widget) menuItems.elementAt(oldFocusIndex);
        }
        else if (oldFocusIndex == menuItems.size() - 1) {
            return;
        }

        // Deselect current item and give focus to next highest item
        tempItem.moveFocus(false, true);
        selectItem(tempItem2);
    }

    /**
     * Searches from the end for the focused item and selects the one before it; at the first item
     * nothing changes.
     */
    public void selectPrevious() {
        if (menuItems.size() == 0)
            return;

        // Find the currently focused item
        Widget tempItem = null;
        int oldFocusIndex;
        for (oldFocusIndex = menuItems.size() - 1; oldFocusIndex >= 0; oldFocusIndex--) {
            tempItem = (Widget) menuItems.elementAt(oldFocusIndex);
            if (tempItem.index == focusIndex)
                break;
        }

        // Give focus to next lowest index
        if (oldFocusIndex > 0) {
            oldFocusIndex--;
            Widget tempItem2 = (Widget) menuItems.elementAt(oldFocusIndex);
            tempItem.moveFocus(false, true);
            selectItem(tempItem2);
            return;
        }
    }

    /**
     * Removes the item once if present; addAnimated keeps the vector free of duplicates.
     */
    public void removeAnimated(Widget item) {
        if (animatedItems.contains(item)) {
            int index = animatedItems.indexOf(item);
            animatedItems.removeElementAt(index);
        }
    }

    public void addAnimated(Widget item) {
        if (!animatedItems.contains(item))
            animatedItems.addElement(item);
    }

    /**
     * An emptied list sets focusIndex to -1, which selectNextItem treats as no focus.
     */
    public void removeItem(Widget item) {
        menuItems.removeElement(item);
        if (menuItems.size() == 0)
            focusIndex = -1;
    }

    public void addItem(Widget item) {
        menuItems.addElement(item);
    }

    /**
     * focusIndex becomes the widget's own index value, not its position in menuItems.
     */
    public void selectItem(Widget w) {
        focusIndex = w.index;
        w.moveFocus(true, true);
        GameCanvas.repaintNeeded = true;
    }

    public Widget getItem(int childIndex) {
        return (Widget) children.elementAt(childIndex);
    }

    public void onFocusChange(boolean focused) {
    }

    // Helper rectangle methods
    public static boolean isEmptyRect(int[] rect) {
        // Rects are {x, y, width, height}; a zero width or height counts as empty, negative sizes
        // do not.
        return rect[2] == 0 || rect[3] == 0;
    }

    public static boolean rectsEqual(int[] rect1, int[] rect2) {
        // Two nulls are equal; a single null is not.
        if (rect1 == null && rect2 == null)
            return true;
        else if (rect1 == null || rect2 == null)
            return false;
        return rect1[0] == rect2[0] && rect1[1] == rect2[1]
                && rect1[2] == rect2[2] && rect1[3] == rect2[3];
    }

    public static void unionRect(int[] result, int[] rect) {
        int x, y;

        // Grows result to cover rect; an empty rect changes nothing, and an empty result is
        // replaced by a copy. {0,0,10,10} joined with {5,5,10,10} gives {0,0,15,15}.
        if (isEmptyRect(rect))
            return;
        if (isEmptyRect(result)) {
            result[0] = rect[0];
            result[1] = rect[1];
            result[2] = rect[2];
            result[3] = rect[3];
        }
        else {
            x = Math.min(result[0], rect[0]);
            y = Math.min(result[1], rect[1]);
            result[2] = Math.max(result[0] + result[2], rect[0] + rect[2]) - x;
            result[3] = Math.max(result[1] + result[3], rect[1] + rect[3]) - y;
            result[0] = x;
            result[1] = y;
        }
    }

    public static void intersectRect(int[] result, int[] rect) {
        // Shrinks result to its overlap with rect, or to all zeros when they do not overlap.
        // {0,0,10,10} with {5,5,10,10} gives {5,5,5,5}; rects that only touch at an edge give
        // zeros.
        int x = Math.min(result[0] + result[2], rect[0] + rect[2]);
        int y = Math.min(result[1] + result[3], rect[1] + rect[3]);
        result[0] = Math.max(result[0], rect[0]);
        result[1] = Math.max(result[1], rect[1]);
        result[2] = x - result[0];
        result[3] = y - result[1];
        if (result[2] <= 0 || result[3] <= 0) {
            result[3] = result[0] = result[1] = result[2] = 0;
        }
    }
}
