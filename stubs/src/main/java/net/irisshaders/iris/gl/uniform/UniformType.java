// Stand-in for Iris (an absent mod, not served by any registry): a uniform's GLSL type; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.uniform;

/** A uniform's GLSL type, as Iris names it. */
public enum UniformType {
    INT,
    FLOAT,
    MAT3,
    MAT4,
    VEC2,
    VEC2I,
    VEC3,
    VEC3I,
    VEC4,
    VEC4I
}
