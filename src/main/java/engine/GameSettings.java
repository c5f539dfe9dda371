/*
 * Static store for a 100-slot color palette and typed accessors over script globals. Every setter
 * reuses one shared ScriptValue before passing it to ScriptContext.setGlobal. Getters return 0,
 * false or null for a missing key.
 */
package engine;

public final class GameSettings {
    /**
     * Slots 0 and 1 are preset. Other slots are created as Color(0) on first get or set, and
     * indexes must lie in 0..99.
     */
    private static engine.detail.Color[] palette = new engine.detail.Color[100];
    private static engine.detail.ScriptValue values;

    static {
        palette[0] = new engine.detail.Color(0);
        palette[1] = new engine.detail.Color(16777215);
        values = new engine.detail.ScriptValue();
    }

    public static engine.detail.Color getColor(int index) {
        if (palette[index] == null) {
            palette[index] = new engine.detail.Color(0);
        }
        return palette[index];
    }

    public static void setColor(int index, int argb) {
        if (palette[index] == null) {
            palette[index] = new engine.detail.Color(0);
        }
        palette[index].setRgb(argb);
    }

    public static void setInt(String key, int value) {
        values.setNumber(value);
        ScriptContext.setGlobal(key, values);
    }

    public static void setString(String key, String value) {
        values.setString(value);
        ScriptContext.setGlobal(key, values);
    }

    public static void setBoolean(String key, boolean value) {
        values.setBoolean(value);
        ScriptContext.setGlobal(key, values);
    }

    public static boolean getBoolean(String key) {
        engine.detail.ScriptValue value = ScriptContext.getGlobal(key);
        return value != null ? value.isTrueValue() : false;
    }

    public static int getInt(String key) {
        engine.detail.ScriptValue value = ScriptContext.getGlobal(key);
        return value != null ? value.getNumber() : 0;
    }

    public static String getString(String key) {
        engine.detail.ScriptValue value = ScriptContext.getGlobal(key);
        return value != null ? value.getString() : null;
    }
}
