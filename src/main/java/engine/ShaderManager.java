/*
 * Keeps a registry of renderers by name and tracks the current one. registerShader adds a renderer
 * under a new name and useShader makes a registered one current. release deletes every renderer's
 * programs, empties the registry and resets the current shader and variant.
 */
package engine;

import adapter.AdaEGL20;

import common.ChainedHashMap;
import engine.detail.BaseRenderer;

public class ShaderManager {
    private static String currentShaderName;
    private static BaseRenderer currentShader;
    private static ChainedHashMap shaderRegistry = new ChainedHashMap();
    /**
     * Starts at -1 and returns to -1 on release; this class only stores and returns it.
     */
    private static int shaderVariant = -1;

    public static int getShaderVariant() {
        return shaderVariant;
    }

    public static void setShaderVariant(int variant) {
        shaderVariant = variant;
    }

    public static void release(AdaEGL20 egl) {
        ChainedHashMap.EntryIterator entries = shaderRegistry.values();
        while (entries.hasNext()) {
            ((BaseRenderer) entries.next()).deleteAllPrograms(egl);
        }
        shaderVariant = -1;
        currentShaderName = null;
        currentShader = null;
        shaderRegistry.clear();
    }

    /**
     * Asking for the current name does nothing, and an unknown name throws before any state
     * changes. On a real switch, the previous renderer's program name is cleared first.
     */
    public static void useShader(String name) {
        if (currentShaderName == null || !currentShaderName.equals(name)) {
            BaseRenderer shader = (BaseRenderer) shaderRegistry.get(name);
            if (shader == null) {
                throw new RuntimeException("Invalid shader " + name);
            }
            if (currentShader != null) {
                currentShader.clearProgramName();
            }
            currentShader = shader;
            currentShaderName = name;
        }
    }

    /**
     * A name can be registered only once, until release clears the registry.
     */
    public static void registerShader(String name, BaseRenderer shader) {
        if (shaderRegistry.containsKey(name)) {
            throw new RuntimeException("Already register shader " + name);
        }
        shaderRegistry.put(name, shader);
    }

    public static BaseRenderer getCurrentShader() {
        return currentShader;
    }
}
