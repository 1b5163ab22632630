// Stand-in for Iris (an absent mod, not served by any registry): a pack's block and item ids; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack;

/** A shader pack's block, item and entity id tables. */
public class IdMap {
}
