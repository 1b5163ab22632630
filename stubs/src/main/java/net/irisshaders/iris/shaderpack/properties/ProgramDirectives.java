// Stand-in for Iris (an absent mod, not served by any registry): a program's directives; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.properties;

/** Settings a pack declares for one program. */
public class ProgramDirectives {

    /** The color attachments the program draws to. */
    public int[] getDrawBuffers() {
        // Always empty; Iris gives the program's buffers.
        return new int[0];
    }
}
