// Stand-in for Iris (an absent mod, not served by any registry): a dimension id; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.materialmap;

/** A namespaced id, such as a dimension's. */
public record NamespacedId(String namespace, String name) {
}
