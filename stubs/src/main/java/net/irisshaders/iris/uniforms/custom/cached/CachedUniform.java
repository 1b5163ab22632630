// Stand-in for Iris (an absent mod, not served by any registry): a cached custom uniform; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.uniforms.custom.cached;

import kroppeb.stareval.function.Type;

/** A custom uniform whose value is cached per frame. */
public abstract class CachedUniform {

    public abstract Type getType();
}
