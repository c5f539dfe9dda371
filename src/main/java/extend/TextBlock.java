package extend;

import adapter.AdaEGL20;
import common.BufferUtil;
import common.IntStack;
import common.ObjectList;
import engine.CachedImage;
import engine.GameSettings;
import engine.Renderer;
import engine.ScriptContext;
import engine.TextRenderer;
import engine.detail.Color;
import engine.detail.ScriptValue;

/**
 * Text helper built on {@link TextRenderer}.
 * <p>
 * A {@code TextBlock} lays out a string into wrapped, aligned, icon-aware
 * render runs, caches them, and draws them in one or more passes.
 */
public final class TextBlock {
    private static ScriptValue pool = new ScriptValue(new ObjectList());

    static {
        for (int i = 0; i < 4; i++) {
            pool.getArray().add(new ScriptValue());
        }
    }

    private ObjectList runs = new ObjectList();
    private ObjectList strings = new ObjectList();
    private ScriptValue prefixBundle;
    private String prefixText;
    private String suffixText;
    private String iconImage;
    private int spacing;
    private int anchor;
    private int textSize;
    private int colorIndex;
    private int shadowColor;
    private int shadowStyle;
    private int totalWidth;

    /** Context handed to the renderer while drawing; cleared when attached from a nested render. */
    public ScriptContext target;

    public int getLineCount() {
        return runs.size();
    }

    private static final int MAX_LINE_CHARS = 512;

    private static float[] xPositions = new float[MAX_LINE_CHARS];
    private static float[] advances = new float[MAX_LINE_CHARS];
    private static float[] savedColor = new float[4];

    /**
     * Lays out text without an icon image.
     */
    public TextBlock(String text, ScriptValue widthSpec, int spacing, int anchor, int textSize,
            int colorIndex) {
        this(text, null, widthSpec, spacing, anchor, textSize, colorIndex, 0, 0);
    }

    /**
     * Lays out text within a number or a list of width breakpoints.  Wrapping keeps words whole.
     */
    public TextBlock(String text, String iconImage, ScriptValue widthSpec, int spacing, int anchor,
            int textSize, int colorIndex, int shadowColor, int shadowStyle) {
        TextRenderer.getInstance().applyState(textSize, colorIndex, shadowColor, shadowStyle);
        this.iconImage = iconImage;

        int[] widths;
        if (widthSpec.getType() == 5) {
            ObjectList array = widthSpec.getArray();
            widths = new int[array.size()];
            for (int i = 0; i < array.size(); i++) {
                widths[i] = ((ScriptValue)array.get(i)).getNumber();
            }
        } else {
            // A single number N becomes the band {0, N}, one column from x 0 to N.
            widths = new int[] { 0, widthSpec.getNumber() };
        }

        this.spacing = spacing;
        this.anchor = anchor;
        this.textSize = textSize;
        this.colorIndex = colorIndex;
        this.shadowColor = shadowColor;
        this.shadowStyle = shadowStyle;
        this.totalWidth = widths[widths.length - 1];

        int tileCount = 0;
        if (iconImage != null) {
            CachedImage image = CachedImage.load(iconImage);
            tileCount = image.getTileCount();
        }

        int align = 0;
        int column = 0;
        int lastColumn = 0;
        int lastIconFlag = 0;
        int affixTag = 0;
        int lastAffixTag = 0;
        int runColor = colorIndex;
        int lastColor = colorIndex;

        IntStack codes = new IntStack(text.length());
        IntStack breakPositions = new IntStack();
        breakPositions.push(0);
        ObjectList runData = new ObjectList();

        for (int pos = 0; pos < text.length(); pos++) {
            char ch = text.charAt(pos);
            boolean hasGlyph = false;
            int iconFlag = 0;

            if (ch == '$') {
                // A '$' is always followed by a one-letter tag; tags with numbers read two digits
                // after the letter, which the pos += 2 steps skip.
                pos++;
                ch = text.charAt(pos);
                switch (ch) {
                    case 'A':
                    case 'a':
                        // Only the first alignment tag counts until a line break or column tag
                        // resets align to 0.
                        if (align == 0) {
                            align = BufferUtil.parseRange(text, pos + 1, pos + 3);
                        }
                        pos += 2;
                        break;

                    case 'C':
                    case 'c':
                        runColor = BufferUtil.parseRange(text, pos + 1, pos + 3);
                        pos += 2;
                        break;

                    case 'I':
                    case 'i':
                        // Icon tiles are stored as index plus one, so 0 stays free; values beyond
                        // the loaded image's tile count are dropped as plain text with no glyph
                        // pushed.
                        ch = (char)(1 + BufferUtil.parseRange(text, pos + 1, pos + 3));
                        if (ch > 0 && ch <= tileCount) {
                            hasGlyph = true;
                            iconFlag = 1;
                        } else {
                            hasGlyph = false;
                            iconFlag = 0;
                        }
                        pos += 2;
                        break;

                    case 'E':
                    case 'e':
                        affixTag = BufferUtil.parseRange(text, pos + 1, pos + 3) + 1;
                        pos += 2;
                        // Repeating the current affix tag resets it to 0, so an identical tag
                        // turns it off instead of restarting it.
                        if (affixTag == lastAffixTag) {
                            affixTag = 0;
                        }
                        break;

                    case 'N':
                    case 'n':
                        flushRun(codes, breakPositions);
                        // -1 marks a forced line break in the boundary list; the layout loop skips
                        // it and starts a new line.
                        breakPositions.push(-1);
                        align = 0;
                        break;

                    case 'T':
                    case 't':
                        column = 1 + BufferUtil.parseRange(text, pos + 1, pos + 3);
                        pos += 2;
                        align = 0;
                        break;
                }
            } else {
                hasGlyph = true;
                iconFlag = 0;
            }

            if (hasGlyph) {
                // Packed glyph code: char in bits 16+, icon flag bit 15, column in bits 11-14,
                // alignment in bits 8-10, affix tag in bits 6-7, color in bits 0-5. Example: 'A'
                // (65), no icon, column 1, align 0, tag 0, color 3 gives 65<<16 | 1<<11 | 3 =
                // 4261891.
                int packed = ch << 16 | iconFlag << 15 | column << 11 | align << 8 | affixTag << 6
                        | runColor;

                if (lastIconFlag != iconFlag
                        || lastColumn != column
                        || lastColor != runColor
                        || lastAffixTag != affixTag) {
                    flushRun(codes, breakPositions);
                    lastAffixTag = affixTag;
                    // Icon flag 1 is stored as -1, so the next icon glyph still differs from it
                    // and starts its own run; each icon is then flushed as a run of length one,
                    // which wrapRange draws as an image.
                    lastIconFlag = iconFlag > 0 ? -1 : 0;
                    lastColumn = column;
                    lastColor = runColor;
                }

                codes.push(packed);
            }
        }

        flushRun(codes, breakPositions);
        int[] lineState = new int[2];
        int runIndex = 0;
        int lineWidth = 0;
        int currentColumn = 0;
        int activeRun = 0;

        // Each pair of adjacent non-negative boundaries is one run of glyphs with identical style;
        // -1 markers are walked past to find them.
        for (int bi = 0; bi < breakPositions.size() - 1; bi++) {
            if (breakPositions.get(bi + 1) == -1) {
                continue;
            }
            if (breakPositions.get(bi) < 0) {
                lineWidth = 0;
                activeRun++;
                continue;
            }

            int startIndex;
            for (startIndex = bi + 0; breakPositions.get(startIndex) < 0; startIndex++) {
                ;
            }
            int startCode = breakPositions.get(startIndex);

            int endIndex;
            for (endIndex = bi + 1; breakPositions.get(endIndex) < 0; endIndex++) {
                ;
            }
            int endCode = breakPositions.get(endIndex);

            int runColumn = getColumn(codes.get(breakPositions.get(bi)));
            int minWidth;
            int maxWidth;

            // Column n selects the band widths[n-1]..widths[n]; column 0 uses the whole span.
            // Example: widths {0,100,200} and column 2 wrap between x 100 and 200.
            if (runColumn > 0) {
                minWidth = widths[runColumn - 1];
                maxWidth = widths[runColumn];
            } else {
                minWidth = widths[0];
                maxWidth = widths[widths.length - 1];
            }

            if (currentColumn != runColumn) {
                // Switching to an equal or lower column starts a new line after all existing lines,
                // while a higher column reuses the line where the current column began, so columns
                // share rows.
                if (currentColumn >= runColumn) {
                    runIndex = runs.size();
                }

                currentColumn = runColumn;
                activeRun = runIndex;
                lineWidth = 0;
            }

            lineState[0] = activeRun;
            lineState[1] = lineWidth;
            wrapRange(codes, runData, lineState, startCode, endCode, minWidth, maxWidth);
            lineWidth = lineState[1];
            activeRun = lineState[0];
        }

        for (int ri = 0; ri < runs.size(); ri++) {
            IntStack info = (IntStack)runData.get(ri);
            int lineStart = 0;
            int cursor = 2;

            // runData holds pairs of (alignment, minX<<16|maxX) per entry; consecutive entries with
            // the same bounds form one aligned segment.
            while (cursor < info.size() - 1) {
                if (info.get(cursor + 1) != info.get(lineStart + 1)) {
                    alignLine(info, ri, lineStart, cursor);
                    lineStart = cursor;
                } else {
                    cursor += 2;
                }
            }

            if (lineStart != cursor) {
                alignLine(info, ri, lineStart, cursor);
            }
        }
    }

    private int charOf(int code) {
        return code >>> 16;
    }

    private int lastSpaceIndex(StringBuffer buffer) {
        int space = -1;
        for (int pos = buffer.length() - 1; pos > 0; pos--) {
            char ch = buffer.charAt(pos);
            // Scanning stops at characters from code point 384 up, which are treated as breakable
            // anywhere rather than by spaces.
            if (ch >= 384) {
                break;
            }
            if (ch == ' ') {
                space = pos;
                break;
            }
        }
        return space;
    }

    private void drawRange(AdaEGL20 egl, int start, int end) {
        int step;
        if (Renderer.isOverlay()) {
            // In overlay mode the y axis runs the other way, so line step and icon baseline flip
            // sign.
            step = spacing;
        } else {
            step = -spacing;
        }

        Renderer.setListener(target);

        if (iconImage != null) {
            egl.pushMatrix();
            for (int i = start; i < end; i++) {
                drawRun(egl, i, 1);
                egl.translate(0, step, 0);
            }
            egl.popMatrix();
        }

        // Text drawing changes the GL color per run; it is saved in a shared static array and
        // restored after.
        float[] color = egl.getColor();
        for (int i = 0; i < 4; i++) {
            savedColor[i] = color[i];
        }

        for (int i = start; i < end; i++) {
            drawRun(egl, i, 0);
            egl.translate(0, step, 0);
        }

        egl.setColor(savedColor);
    }

    private void drawAffix(AdaEGL20 egl, String text, int dx) {
        egl.pushMatrix();
        egl.translate(dx, 0, 0);
        Renderer.renderNested(egl, text, pool);
        egl.popMatrix();
    }

    private void alignLine(IntStack info, int runIdx, int startPos, int endPos) {
        int bounds = info.get(startPos + 1);
        int align = info.get(startPos);
        if (align == 0) {
            return;
        }

        int right = bounds & 65535;
        int left = bounds >>> 16;
        // runData uses 2 ints per entry and runs use 4 (x, color, string index or -icon, width or
        // affix tag), so positions are converted by /2*4.
        int last = endPos / 2 * 4 - 4;
        int idx = startPos / 2 * 4;
        IntStack run = (IntStack)runs.get(runIdx);
        int startX = run.get(idx);
        int endX = run.get(last);
        int tailTag = run.get(last + 2);
        int lineW = endX - startX;
        // A non-negative tag is a string index, measured by the font; a negative one is an icon
        // whose width is stored negated in the fourth slot.
        if (tailTag >= 0) {
            lineW += Math.round(TextRenderer.getInstance().measureText((String)strings.get(tailTag)));
        } else {
            lineW += -run.get(last + 3);
        }

        int space = right - left;
        int shift = 0;
        switch (align) {
            case 1:
                // Alignment 1 centers and 2 right-aligns inside the band. Example: band 0..200,
                // line 120 wide: center shifts by 40, right by 80.
                shift = (space - lineW) / 2;
                break;
            case 2:
                shift = space - lineW;
                break;
        }

        for (; idx <= last; idx += 4) {
            run.set(idx, run.get(idx) + shift);
        }
    }

    private void flushRun(IntStack codes, IntStack breakPositions) {
        // An empty run adds no boundary, except after a -1 marker, so each forced break before
        // any text still gets an offset of its own.
        if (codes.size() == 0 && breakPositions.get(breakPositions.size() - 1) != -1) {
            return;
        }

        // A duplicate boundary is pushed after a -1 marker so the segment after a forced line
        // break starts at the last real offset.
        boolean needBreak = breakPositions.size() > 1
                && breakPositions.get(breakPositions.size() - 2) != codes.size();
        boolean lastOpen = breakPositions.get(breakPositions.size() - 1) == -1;

        if (needBreak && lastOpen) {
            breakPositions.push(breakPositions.get(breakPositions.size() - 2));
        }

        breakPositions.push(codes.size());
    }

    private void wrapRange(IntStack codes, ObjectList runData, int[] wrapState, int from, int to,
            int minX, int maxX) {
        while (wrapState[0] >= runs.size()) {
            runs.add(new IntStack());
            runData.add(new IntStack());
        }

        IntStack run = (IntStack)runs.get(wrapState[0]);
        IntStack runParams = (IntStack)runData.get(wrapState[0]);
        boolean isIcon = getFlagBit(codes.get(from)) > 0;

        if (to - from != 1 || !isIcon) {
            StringBuffer buffer = new StringBuffer();
            int runColor = getColor(codes.get(from));
            int count = 0;
            float x = wrapState[1];
            float rel = 0.0F;
            TextRenderer ts = TextRenderer.getInstance();
            int j = from;

            while (j < to) {
                int ch = charOf(codes.get(j));
                // A space at the start of a line is dropped so continued lines don't begin
                // indented; one that starts a new style mid-line is kept.
                if (ch == 32 && j == from && x == 0) {
                    j++;
                    continue;
                }

                float adv = ts.charAdvance(ch);
                // On overflow the text is cut back to its last space and resumes after it; with no
                // space the line breaks at the current glyph, splitting the word.
                if (minX + x + adv > maxX) {
                    int breakAt = lastSpaceIndex(buffer);
                    if (breakAt > 0) {
                        buffer.delete(breakAt, buffer.length());
                        // xPositions and advances are shared static buffers of 512 entries; a
                        // single wrapped piece longer than that overflows them, and concurrent
                        // layouts overwrite each other.
                        x = xPositions[breakAt];
                        rel = advances[breakAt];
                        j = breakAt + from + 1;
                    }
                    break;
                }

                xPositions[count] = x;
                advances[count] = rel;
                count++;
                buffer.append((char)ch);
                x += adv;
                rel += adv;
                j++;
            }

            runParams.push(getAlign(codes.get(from)));
            runParams.push(minX << 16 | maxX);
            run.push(wrapState[1] + minX);
            run.push(runColor);
            run.push(strings.size());
            int affixTag = getAffixTag(codes.get(from));
            if (affixTag > 0) {
                // The fourth slot packs the tag in the upper half and the width up to the break
                // in the lower half; drawRun uses a positive value to decide on prefix and suffix.
                run.push(affixTag << 16 | (int)rel);
            } else {
                run.push(0);
            }
            strings.add(buffer.toString());
            // The rest of the range continues on the next line at x 0 through recursion, one level
            // per wrapped line.
            if (j < to) {
                wrapState[0]++;
                wrapState[1] = 0;
                wrapRange(codes, runData, wrapState, j, to, minX, maxX);
            } else {
                wrapState[1] = (int)x;
            }
        } else {
            CachedImage image = CachedImage.load(iconImage);
            int iconW = image.getTileW(charOf(codes.get(from)) - 1);

            // An icon moves to the next line only if it overflows and the line already has
            // content, so an icon wider than the band still gets placed.
            if (wrapState[1] + minX + iconW > maxX && wrapState[1] > 0) {
                wrapState[0]++;
                wrapState[1] = 0;
                wrapRange(codes, runData, wrapState, from, to, minX, maxX);
            } else {
                runParams.push(getAlign(codes.get(from)));
                runParams.push(minX << 16 | maxX);
                run.push(wrapState[1] + minX);
                run.push(0);
                // Icon runs store -(tile+1), which drawRun turns back into the tile index with
                // -ref - 1.
                run.push(-charOf(codes.get(from)));
                run.push(-iconW);
                wrapState[1] += iconW;
            }
        }
    }

    private int getFlagBit(int code) {
        return code >> 15 & 1;
    }

    /**
     * Pass 1 draws only icons and pass 0 only text, so drawRange can put all icons below the text.
     */
    private void drawRun(AdaEGL20 egl, int runIdx, int pass) {
        IntStack run = (IntStack)runs.get(runIdx);
        CachedImage image = null;
        if (iconImage != null) {
            image = CachedImage.load(iconImage);
        }

        TextRenderer ts = TextRenderer.getInstance();

        for (int off = 0; off < run.size(); off += 4) {
            int ref = run.get(off + 2);
            int meta = run.get(off + 3);
            boolean hasAffix = meta > 0 && (prefixText != null || suffixText != null);

            if (hasAffix) {
                ((ScriptValue)pool.getArray().get(0)).setNumber(runIdx * 100 + off);
                ((ScriptValue)pool.getArray().get(1)).assign(prefixBundle);
                ((ScriptValue)pool.getArray().get(2)).setNumber((meta >> 16) - 1);
                ((ScriptValue)pool.getArray().get(3)).setNumber(65535 & meta);
            }

            if (ref >= 0) {
                if (pass != 1) {
                    String str = (String)strings.get(ref);
                    int x = run.get(off + 0);
                    int runColor = run.get(off + 1);
                    ts.applyState(-1, runColor, -1, -1);

                    if (hasAffix) {
                        Color tint = GameSettings.getColor(runColor);
                        float[] color = egl.getColor();
                        color[0] = tint.red;
                        color[1] = tint.green;
                        color[2] = tint.blue;
                        egl.setColor(color);
                    }

                    if (meta > 0 && prefixText != null) {
                        drawAffix(egl, prefixText, x);
                    }

                    ts.drawStringAt(egl, str, x, 0, 0);

                    if (meta > 0 && suffixText != null) {
                        drawAffix(egl, suffixText, x);
                    }
                }
            } else if (pass != 0) {
                // The stored width is negative for icons, so subtracting half of it moves x right
                // by half the icon width.
                int x = run.get(off) - (meta >> 1);
                int baseline = textSize >> 1;

                if (!Renderer.isOverlay()) {
                    image.drawAt(egl, -ref - 1, x, -baseline);
                } else {
                    image.drawAt(egl, -ref - 1, x, baseline);
                }
            }
        }
    }

    private int getColumn(int code) {
        return code >> 11 & 15;
    }

    private int getAlign(int code) {
        return code >> 8 & 7;
    }

    private int getAffixTag(int code) {
        return code >> 6 & 3;
    }

    private int getColor(int code) {
        return code & 63;
    }

    /**
     * Draws a range of lines.
     * <p>
     * A negative count draws every line from {@code first} to the end.
     *
     * @param egl the GL wrapper
     * @param first the first line to draw
     * @param count the number of lines to draw
     * @param x horizontal position
     * @param y vertical position
     */
    public void draw(AdaEGL20 egl, int first, int count, int x, int y) {
        TextRenderer.getInstance().applyState(textSize, colorIndex, shadowColor, shadowStyle);

        int lineEnd = runs.size();
        // A negative count leaves lineEnd at the total line count, so all lines from first are
        // drawn.
        int end = first + count;
        if (end > lineEnd) {
            end = lineEnd;
        }
        if (count >= 0) {
            lineEnd = end;
        }

        int dx = (int)(x + CachedImage.offsetX(anchor, totalWidth));
        int dy;
        if (Renderer.isOverlay()) {
            dy = (int)(y + CachedImage.offsetY(anchor, spacing * (lineEnd - first)));
        } else {
            dy = (int)(y - CachedImage.offsetY(anchor, spacing * (lineEnd - first)));
        }

        boolean moved = dx != 0 || dy != 0;
        if (moved) {
            egl.pushMatrix();
            egl.translate(dx, dy, 0);
        }

        drawRange(egl, first, lineEnd);
        if (moved) {
            egl.popMatrix();
        }
    }

    /**
     * Sets the nested texts drawn before and after tagged runs.
     *
     * @param bundle the value handed to the nested texts
     * @param prefix the text drawn before a tagged run
     * @param suffix the text drawn after a tagged run
     */
    public void setAffixes(ScriptValue bundle, String prefix, String suffix) {
        // The bundle is wrapped in a new ScriptValue at call time and that wrapper is what the
        // affix renders get.
        this.prefixBundle = new ScriptValue(bundle);
        this.prefixText = prefix;
        this.suffixText = suffix;
    }

    /**
     * Adds the text to the rendering list.
     * <p>
     * When called during a nested render, no context is kept.
     *
     * @param target the context handed to the renderer
     * @param first the first line to draw
     * @param count the number of lines to draw
     * @param x horizontal position
     * @param y vertical position
     */
    public void attach(ScriptContext target, int first, int count, int x, int y) {
        Renderer.queueTextBlock(this, first, count, x, y);
        // During a nested render the context is dropped so the queued draw gets no listener.
        if (Renderer.isNested()) {
            this.target = null;
        } else {
            this.target = target;
        }
    }
}
