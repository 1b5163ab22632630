// Stand-in for Iris (an absent mod, not served by any registry): the pipeline holder; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.pipeline;

/** Holds the current rendering pipeline; none here. */
public class PipelineManager {

    public WorldRenderingPipeline getPipelineNullable() {
        // Iris returns the active pipeline instead.
        return null;
    }
}
