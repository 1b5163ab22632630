// Stand-in for Iris (an absent mod, not served by any registry): a rendering pipeline; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.pipeline;

/** A world rendering pipeline. */
public interface WorldRenderingPipeline {

    float getSunPathRotation();
}
