// Stand-in for Iris (an absent mod, not served by any registry): a shader stage; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.pipeline.transform;

/** A shader stage that patched source is for. */
public enum PatchShaderType {
    VERTEX,
    GEOMETRY,
    TESS_CONTROL,
    TESS_EVAL,
    FRAGMENT,
    COMPUTE
}
