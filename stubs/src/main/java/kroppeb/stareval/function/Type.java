// Stand-in for Iris' expression evaluator kroppeb.stareval (an absent mod, not served by any registry): a value type; only lets the mod compile.
package kroppeb.stareval.function;

import net.irisshaders.iris.gl.uniform.UniformType;

/** The type of an expression value. */
public abstract class Type {

    /** The uniform type of {@code type}, or null when it has none. */
    public static UniformType convert(Type type) {
        return null;
    }
}
