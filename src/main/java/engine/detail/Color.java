package engine.detail;

import adapter.AdaEGL20;

/**
 * A four dimensional floating point color value including an alpha component.
 */
public final class Color {

  public float red = 1.0f;
  public float green = 1.0f;
  public float blue = 1.0f;
  public float alpha = 1.0f;

  public Color() {
  }

  public Color(int a_value) {
    this.setRgb(a_value);
  }

  public Color(int a_r, int a_g, int a_b, int a_a) {
    this.setBytes(a_r, a_g, a_b, a_a);
  }

  /**
   * Sets the color components to the given numeric values.
   * @param a_r the red component.
   * @param a_g the green component.
   * @param a_b the blue component.
   * @param a_a the alpha component.
   */
  public void set(float a_r, float a_g, float a_b, float a_a) {
    this.red = a_r;
    this.green = a_g;
    this.blue = a_b;
    this.alpha = a_a;
  }

  /**
   * Sets the color value from a single numeric value holding
   * red, green and blue at increments of 8 bits from high to low
   * in its lower 24 bits. Alpha is set to fully opaque.
   * @param a_rgb the new color value.
   */
  public void setRgb(int a_rgb) {
    this.setBytes(((a_rgb >>> 16) & 0xff), ((a_rgb >>> 8) & 0xff), ((a_rgb >>> 0) & 0xff), 100);
  }

  /**
   * Sets the color values from integers representing the single components of the color.
   * @param a_r the red component (0..255)
   * @param a_g the green component (0..255)
   * @param a_b the blue component (0..255)
   * @param a_a the alpha component (0..100)
   */
  public void setBytes(int a_r, int a_g, int a_b, int a_a) {
    this.red = a_r / 255.0f;
    this.green = a_g / 255.0f;
    this.blue = a_b / 255.0f;
    this.alpha = a_a / 100.0f;
  }

  /**
   * Reads the current color from the system-defined color state
   * @param a_eng the graphics engine context
   */
  public void readFrom(AdaEGL20 a_eng) {
    float[] f = a_eng.getColor();
    this.red = f[0];
    this.green = f[1];
    this.blue = f[2];
    this.alpha = f[3];
  }

  /**
   * Assigns the color from a raw float array. The array must be
   * at least four elements long.
   * @param a_f the array in r, g, b, a order.
   */
  public void setFromArray(float[] a_f) {
    this.red = a_f[0];
    this.green = a_f[1];
    this.blue = a_f[2];
    this.alpha = a_f[3];
  }

  /**
   * Sets the system color state from this color.
   * @param a_eng the graphics engine context.
   */
  public void writeTo(AdaEGL20 a_eng) {
    // Fills the engine's own colour array and then hands it back through setColor.
    float[] f = a_eng.getColor();
    f[0] = this.red;
    f[1] = this.green;
    f[2] = this.blue;
    f[3] = this.alpha;
    a_eng.setColor(f);
  }
}
