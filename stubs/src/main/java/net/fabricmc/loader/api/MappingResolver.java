// Stand-in for Fabric Loader's API (not served by any registry): maps names between mapping namespaces.
package net.fabricmc.loader.api;

/** Maps class and member names from a namespace to the one the game runs in. */
public interface MappingResolver {

    /** The namespace the game runs in, such as {@code intermediary}. */
    String getCurrentRuntimeNamespace();

    /** A class name (dotted) in the runtime namespace. */
    String mapClassName(String namespace, String className);

    /** A method name in the runtime namespace; {@code owner} is dotted. */
    String mapMethodName(String namespace, String owner, String name, String descriptor);
}
