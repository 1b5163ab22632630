// Stand-in for Iris (an absent mod, not served by any registry): a path inside a pack; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.include;

/** A path inside a shader pack, from its root. */
public final class AbsolutePackPath {
    private final String path;

    private AbsolutePackPath(String path) {
        this.path = path;
    }

    /** The path {@code path}, from the pack's root. */
    public static AbsolutePackPath fromAbsolutePath(String path) {
        return new AbsolutePackPath(path);
    }

    /** {@code relative} resolved against this folder. */
    public AbsolutePackPath resolve(String relative) {
        // No normalizing: "." and ".." stay in the path, unlike Iris.
        return new AbsolutePackPath(path.endsWith("/") ? path + relative : path + "/" + relative);
    }

    public String getPathString() {
        return path;
    }
}
