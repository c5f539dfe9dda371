package engine.detail;

/**
 * A pooled command queued by Renderer and replayed by its executeCommands: op selects the action,
 * arg1..arg8 carry numbers, ref the target object (or name) and data a second object.
 */
public class RenderCommand {
    public int op;
    public int arg1;
    public int arg2;
    public int arg3;
    public int arg4;
    public int arg5;
    public int arg6;
    public int arg7;
    public int arg8;
    /**
     * ref and data are untyped; op alone decides what each holds.
     */
    public Object ref;
    public Object data;
}
