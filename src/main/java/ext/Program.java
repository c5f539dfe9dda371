package ext;

/**
 * A shader program registered by a renderer: its GLSL sources and the GL program id, which stays 0
 * until AdaEGL20.createProgram links it.
 */
public class Program {

    public final String rendererName;
    public final String name;
    public final String vertexShader;
    public final String fragmentShader;
    /**
     * The only mutable field: the sources are fixed at construction, while the id is written when
     * the program links.
     */
    public int program;

    public Program(String rendererName, String name, String vertexShader, String fragmentShader) {
        this.rendererName = rendererName;
        this.name = name;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }
}
