// Stand-in for Iris (an absent mod, not served by any registry): a framebuffer; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.framebuffer;

/** A framebuffer with color attachments. */
public class GlFramebuffer {

    /** The GL texture of color attachment {@code index}. */
    public int getColorAttachment(int index) {
        // Always 0, not the attached texture's GL name as in Iris.
        return 0;
    }
}
