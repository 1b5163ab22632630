// Stand-in for Iris (an absent mod, not served by any registry): a program id; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.loading;

/** A shader pack program. */
public enum ProgramId {
    /**
     * One of Iris' many programs.
     */
    DhTerrain
}
