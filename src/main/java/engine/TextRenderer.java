/*
 * Renders text through a single instance created by init, holding the current style: size as a
 * scale over the base size, text and shadow colors looked up by index, and a shadow style.
 * drawStringAt and drawIdAt shift the anchor by alignment, push the matrix, translate and scale,
 * then queue the draw with Renderer while it defers or draw at once. drawString and drawId draw
 * shadow copies and then the text, borrowing the current color's alpha and restoring that color
 * afterward. saveState and restoreState pack the style into four bytes.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaFont;
import common.BufferUtil;
import engine.detail.BaseRenderer;
import engine.detail.Color;
import engine.detail.DrawItem;

/**
 * Text rendering system with shadow, outline, and size support
 * Handles text style state and multi-style rendering
 */
public final class TextRenderer {
    private static int bufferIndex;
    private static TextRenderer instance;
    /**
     * Set once by init and multiplied on top of the per-size scale in every measure and draw.
     */
    private static float widthScale;
    private static float heightScale;
    /**
     * Indexed by shadow style; slot 0 stays null and only styles 1 to 3 have entries, so a larger
     * style would fail at draw time.
     */
    private static final int[][] shadowOffsets;
    private static byte[][] bufferPool;
    /**
     * Scratch shared by all draws to hold the caller's color while shadow and text colors are
     * applied.
     */
    private static Color savedColor;
    private Color textColor;
    private Color shadowColor;
    private int colorIndex;
    private int shadowColorIndex;
    private int shadowStyle;
    private int baseSize;
    /**
     * currentSize divided by baseSize, updated by applyState.
     */
    private float scale;
    private int currentSize;
    private AdaFont font;

    private float measureChars(char[] chars, int start, int count) {
        float width = 0.0F;

        for (int index = start; index < start + count; ++index) {
            width += this.font.charWidth(chars[index]);
        }

        return this.scale * width * widthScale;
    }

    public static TextRenderer getInstance() {
        return instance;
    }

    /**
     * A second call only prints a message and keeps the existing instance, ignoring the new
     * arguments.
     */
    public static void init(int size, int width, int height, int count) {
        if (instance != null) {
            System.out.println("Font already create " + instance.baseSize);
        } else {
            int widthSetting = GameSettings.getInt("FontWidthScale");
            // A setting of 80 gives widthScale 0.8 and heightScale min(1, 0.9712) = 0.9712; 90
            // gives 1.0926, capped to 1; a setting of 0 or less means 1.
            widthScale = widthSetting > 0 ? widthSetting * 0.01F : 1.0F;
            heightScale = Math.min(1.0F, widthScale * 1.214F);
            instance = new TextRenderer(size, width, height, count);
        }
    }

    public static void checkStrings(AdaEGL20 egl) {
        if (instance != null) {
            instance.font.checkStrMap(egl);
        }

    }

    public static void clearTextures(AdaEGL20 egl) {
        if (instance != null) {
            instance.font.clearTexture(egl);
        }

    }

    private TextRenderer(int baseSize, int width, int height, int count) {
        this.textColor = new Color();
        this.shadowColor = new Color();
        this.baseSize = baseSize;
        this.scale = 1.0F;
        this.currentSize = baseSize;
        // For example, width 512, height 512 and count 2 subtract 512 * 512 * 4 * 2 / 1024 + 1 =
        // 2049 from ImageMemory.
        GameSettings.setInt("ImageMemory", GameSettings.getInt("ImageMemory") - width * height * 4 * count / 1024 - 1);
        this.font = new AdaFont(baseSize, width, height, count);
    }

    public float measureCode(int code) {
        char[] chars = BufferUtil.textChars(code);
        // chars[0] holds the character count and the characters follow from index 1.
        return this.measureChars(chars, 1, chars[0]);
    }

    public float measureText(String text) {
        float width = 0.0F;

        for (int index = 0; index < text.length(); ++index) {
            width += this.font.charWidth(text.charAt(index));
        }

        return this.scale * width * widthScale;
    }

    public void drawId(AdaEGL20 egl, int id) {
        int index = 0;
        BaseRenderer shader = ShaderManager.getCurrentShader();
        // Nothing is drawn while the skinned flag is set.
        if (!BaseRenderer.isSkinned()) {
            DrawItem item = BufferUtil.nextDrawItem();
            int[] drawData = this.font.getDrawData(egl, id);
            item.texture = drawData[0];
            item.positionBuffer = drawData[1];
            item.texCoordBuffer = drawData[2];
            item.elementCount = drawData[3];
            // Text and shadow colors carry alpha 0 from applyState and take the caller's alpha
            // here, so fading the current color fades the text too.
            savedColor.readFrom(egl);
            if (this.shadowStyle > 0) {
                this.shadowColor.alpha = savedColor.alpha;
                this.shadowColor.writeTo(egl);
                int[] offsets = shadowOffsets[this.shadowStyle];

                // Translations accumulate and only the final pair is not followed by a draw, so it
                // returns to the origin: style 2 draws at (0,-2), (2,0), (0,2), (-2,0) and ends at
                // (0,0); style 1 draws at (2,2) and moves back.
                for (; index < offsets.length; index += 2) {
                    egl.translate(offsets[index + 0], offsets[index + 1], 0.0F);
                    if (index < offsets.length - 3) {
                        shader.drawQuadrangle(egl, item);
                    }
                }
            }

            this.textColor.alpha = savedColor.alpha;
            this.textColor.writeTo(egl);
            shader.drawQuadrangle(egl, item);
            // Restores the caller's color so later draws are unaffected.
            savedColor.writeTo(egl);
        }
    }

    public void drawIdAt(AdaEGL20 egl, int id, float x, float y, int align) {
        char[] chars = BufferUtil.textChars(id);
        // Aligns 0, 6 and 7 leave x unchanged and skip measuring.
        if (align != 0 && align != 7 && align != 6) {
            x += CachedImage.offsetX(align, this.measureChars(chars, 1, chars[0]));
        }

        float drawY;
        // The vertical offset is added in overlay mode and subtracted otherwise.
        if (Renderer.isOverlay()) {
            drawY = CachedImage.offsetY(align, this.currentSize) + y;
        } else {
            drawY = y - CachedImage.offsetY(align, this.currentSize);
        }

        egl.pushMatrix();
        if (x != 0.0F || drawY != 0.0F) {
            egl.translate(x, drawY, 0.0F);
        }

        // Scaling comes after the translate, so glyphs grow about the anchor rather than moving
        // it.
        egl.scale(this.scale * widthScale, this.scale * heightScale, 1.0F);
        // While deferring, the draw is queued with the current matrix instead of drawn now.
        if (Renderer.isDeferring()) {
            Renderer.queueDrawTextId(egl, this, id);
        } else {
            this.drawId(egl, id);
        }

        egl.popMatrix();
    }

    /**
     * Same shadow-then-text passes as drawId, with glyph data built from a String.
     */
    public void drawString(AdaEGL20 egl, String text) {
        int index = 0;
        BaseRenderer shader = ShaderManager.getCurrentShader();
        if (!BaseRenderer.isSkinned()) {
            DrawItem item = BufferUtil.nextDrawItem();
            int[] drawData = this.font.getDrawData(egl, text);
            item.texture = drawData[0];
            item.positionBuffer = drawData[1];
            item.texCoordBuffer = drawData[2];
            item.elementCount = drawData[3];
            savedColor.readFrom(egl);
            if (this.shadowStyle > 0) {
                this.shadowColor.alpha = savedColor.alpha;
                this.shadowColor.writeTo(egl);
                int[] offsets = shadowOffsets[this.shadowStyle];

                for (; index < offsets.length; index += 2) {
                    egl.translate(offsets[index + 0], offsets[index + 1], 0.0F);
                    if (index < offsets.length - 3) {
                        shader.drawQuadrangle(egl, item);
                    }
                }
            }

            this.textColor.alpha = savedColor.alpha;
            this.textColor.writeTo(egl);
            shader.drawQuadrangle(egl, item);
            savedColor.writeTo(egl);
        }
    }

    public void drawStringAt(AdaEGL20 egl, String text, float x, float y, int align) {
        // A null text draws nothing and leaves the matrix untouched.
        if (text != null) {
            if (align != 0 && align != 7 && align != 6) {
                x += CachedImage.offsetX(align, this.measureText(text));
            }

            float drawY;
            if (Renderer.isOverlay()) {
                drawY = CachedImage.offsetY(align, this.currentSize) + y;
            } else {
                drawY = y - CachedImage.offsetY(align, this.currentSize);
            }

            egl.pushMatrix();
            if (x != 0.0F || drawY != 0.0F) {
                egl.translate(x, drawY, 0.0F);
            }

            egl.scale(this.scale * widthScale, this.scale * heightScale, 1.0F);
            if (Renderer.isDeferring()) {
                Renderer.queueDrawString(egl, this, text);
            } else {
                this.drawString(egl, text);
            }

            egl.popMatrix();
        }
    }

    /**
     * The size byte is read as unsigned (0 to 255), while the other bytes sign-extend, so a saved
     * 255 there becomes -1 and leaves that setting as it is.
     */
    public void restoreState(byte[] state) {
        this.applyState(state[0] & 255, state[1], state[2], state[3]);
    }

    public float charAdvance(int code) {
        return this.font.charWidth(code) * this.scale * widthScale;
    }

    public void applyState(int size, int colorIndex, int shadowColorIndex, int shadowStyle) {
        // -1 leaves a setting unchanged; with baseSize 20, size 30 gives scale 1.5.
        if (size != -1 && size != this.currentSize) {
            this.scale = (float) size / this.baseSize;
            this.currentSize = size;
        }

        Color color;
        if (colorIndex != -1) {
            color = GameSettings.getColor(colorIndex);
            this.textColor.set(color.red, color.green, color.blue, 0.0F);
            this.colorIndex = colorIndex;
        }

        if (shadowColorIndex != -1) {
            color = GameSettings.getColor(shadowColorIndex);
            this.shadowColor.set(color.red, color.green, color.blue, 0.0F);
            this.shadowColorIndex = shadowColorIndex;
        }

        if (shadowStyle != -1) {
            this.shadowStyle = shadowStyle;
        }

    }

    public byte[] saveState() {
        // floorMod keeps the slot non-negative after bufferIndex overflows; a buffer is reused 128
        // calls later, so it must be consumed before then.
        byte[] state = bufferPool[Math.floorMod(bufferIndex++, bufferPool.length)];
        // Only the low 8 bits of the size are kept, so sizes above 255 do not restore.
        state[0] = (byte) (this.currentSize & 255);
        state[1] = (byte) this.colorIndex;
        state[2] = (byte) this.shadowColorIndex;
        state[3] = (byte) this.shadowStyle;
        return state;
    }

    static {
        shadowOffsets = new int[4][];
        shadowOffsets[1] = new int[]{2, 2, -2, -2};
        shadowOffsets[2] = new int[]{0, -2, 2, 2, -2, 2, -2, -2, 2, 0};
        shadowOffsets[3] = new int[]{-2, -2, 2, 2};
        bufferPool = new byte[128][];

        int index;
        for (index = 0; index < bufferPool.length; ++index) {
            bufferPool[index] = new byte[4];
        }

        savedColor = new Color();
    }
}
