package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import kroppeb.stareval.function.Type;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.program.ProgramSamplers;
import net.irisshaders.iris.gl.program.ProgramUniforms;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.state.ValueUpdateNotifier;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.gl.uniform.DynamicLocationalUniformHolder;
import net.irisshaders.iris.gl.uniform.LocationalUniformHolder;
import net.irisshaders.iris.gl.uniform.Uniform;
import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformType;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.builtin.BuiltinReplacementUniforms;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;
import net.irisshaders.iris.uniforms.custom.cached.CachedUniform;

/**
 * The shader pack's own uniforms, and optionally its gbuffer samplers, given to a far terrain program.
 */
final class FarIrisUniforms {
    /**
     * GLSL types of a few built-in uniforms a jitter body may use without the pack declaring them
     * as custom variables.
     */
    private static final Map<String, String> BUILT_IN = Map.of(
            "viewWidth", "float",
            "viewHeight", "float",
            "aspectRatio", "float",
            "frameCounter", "int",
            "frameTimeCounter", "float",
            "frameTime", "float");

    /**
     * Matches every GLSL-style identifier in the body, keywords and function names included. Words
     * with no known uniform type are dropped later, so "vec2" or "return" never become
     * declarations.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final ProgramUniforms uniforms;
    private final CustomUniforms custom;
    private final Object pass;
    private final @Nullable ProgramSamplers samplers;

    private FarIrisUniforms(
            ProgramUniforms uniforms, CustomUniforms custom, Object pass, @Nullable ProgramSamplers samplers) {
        this.uniforms = uniforms;
        this.custom = custom;
        this.pass = pass;
        this.samplers = samplers;
    }

    /** Texture units the far terrain keeps for itself, so the pack's samplers are not put on them. */
    private static final Set<Integer> OWN_UNITS = Set.of(0, 1, 2, 3, 4, 5, 6, 7);

    /** Thrown when the pack's samplers do not fit into the units left over. */
    static final class TooManySamplers extends RuntimeException {
        /**
         * Takes the cause's message as its own, so a log of this exception alone still says which
         * limit was hit.
         */
        TooManySamplers(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    /**
     * GLSL types, as Iris spells them, of those of the given names that the pack's custom
     * variables or Iris' common uniforms define. Names with no known type are left out.
     */
    static Map<String, String> types(Collection<String> names) {
        Map<String, String> types = new HashMap<>();
        if (names.isEmpty()) {
            return types;
        }
        WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();
        ShaderPack pack = Iris.getCurrentPack().orElse(null);
        if (!(current instanceof IrisRenderingPipeline pipeline) || pack == null) {
            return types;
        }
        ProgramSet programs = pack.getProgramSet(Iris.getCurrentDimension());
        if (programs == null) {
            return types;
        }
        Map<String, UniformType> found = new HashMap<>();
        // Only records the names and types Iris asks for; no uniform is ever bound.
        DynamicLocationalUniformHolder recorder = new DynamicLocationalUniformHolder() {
            @Override
            public DynamicLocationalUniformHolder addDynamicUniform(Uniform uniform, ValueUpdateNotifier notifier) {
                return this;
            }

            @Override
            public LocationalUniformHolder addUniform(UniformUpdateFrequency frequency, Uniform uniform) {
                return this;
            }

            @Override
            public OptionalInt location(String name, UniformType type) {
                // Keeps the first type recorded for a name. Common uniforms are recorded before
                // the built-in replacements, so a common uniform's type wins over a replacement of
                // the same name.
                found.putIfAbsent(name, type);
                return OptionalInt.empty();
            }

            @Override
            public UniformHolder externallyManagedUniform(String name, UniformType type) {
                found.putIfAbsent(name, type);
                return this;
            }
        };
        try {
            CustomUniforms custom = pipeline.getCustomUniforms();
            CommonUniforms.addCommonUniforms(
                    recorder,
                    pack.getIdMap(),
                    programs.getPackDirectives(),
                    pipeline.getFrameUpdateNotifier(),
                    FogMode.PER_VERTEX);
            BuiltinReplacementUniforms.addBuiltinReplacementUniforms(recorder);
            for (String name : names) {
                // A custom variable's type wins over a common or built-in uniform of the same
                // name.
                String type = custom.hasVariable(name) && custom.getVariable(name) instanceof CachedUniform uniform
                        ? glsl(uniform.getType())
                        : found.containsKey(name) ? glsl(found.get(name)) : null;
                if (type != null) {
                    types.put(name, type);
                }
            }
        } catch (RuntimeException failure) {
            // A failure part way through the loop returns the names already typed rather than an
            // empty map.
            LordaLixMod.LOGGER.warn("Could not work out the shader pack's uniform types for far terrain", failure);
        }
        return types;
    }

    private static @Nullable String glsl(UniformType uniform) {
        String name = uniform.name().toLowerCase(Locale.ROOT);
        // Iris spells integer vectors with a trailing "i", GLSL with a leading one. For example
        // VEC3I becomes "vec3i" and then "ivec3". Other names are only lowercased.
        return name.endsWith("i") && name.startsWith("vec") ? "i" + name.substring(0, name.length() - 1) : name;
    }

    /** The current Iris pipeline, or null when there is none. */
    static @Nullable Object pipeline() {
        return Iris.getPipelineManager().getPipelineNullable();
    }

    /**
     * GLSL source for an {@code earth_taaOffset()} function with the given body, preceded by
     * declarations of the uniforms the body names, or null without a body or an Iris pipeline.
     */
    static @Nullable String jitter(@Nullable String body) {
        CustomUniforms custom = custom();
        if (body == null || custom == null) {
            return null;
        }
        // Keeps first-appearance order and drops repeats, so each uniform is declared once, in the
        // order the body first names it.
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = NAME.matcher(body);
        while (matcher.find()) {
            names.add(matcher.group());
        }
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            // The built-in type is only a fallback. A custom variable of the same name replaces
            // it.
            String type = BUILT_IN.get(name);
            if (custom.hasVariable(name) && custom.getVariable(name) instanceof CachedUniform uniform) {
                type = glsl(uniform.getType());
            }
            if (type != null) {
                out.append("uniform ")
                        .append(type)
                        .append(' ')
                        .append(name)
                        .append(";\n");
            }
        }
        // The body goes in as written, so it must be a braced block. For example, a body reading
        // viewWidth gives "uniform float viewWidth;\nvec2 earth_taaOffset() { ... }\n".
        return out.append("vec2 earth_taaOffset() ")
                .append(body)
                .append('\n')
                .toString();
    }

    private static @Nullable String glsl(Type type) {
        UniformType uniform = Type.convert(type);
        // A type with no Iris uniform equivalent yields null, and the name is then left
        // undeclared.
        return uniform == null ? null : glsl(uniform);
    }

    private static @Nullable CustomUniforms custom() {
        WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        // Null also for a pipeline that is not an IrisRenderingPipeline, such as the vanilla one.
        return pipeline instanceof IrisRenderingPipeline iris ? iris.getCustomUniforms() : null;
    }

    /**
     * The pack's uniforms for the given program, or null without a pack or when they cannot be set
     * up. {@link TooManySamplers} is passed on to the caller rather than logged.
     */
    static @Nullable FarIrisUniforms create(int program, String name, boolean samplers) {
        WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();
        ShaderPack pack = Iris.getCurrentPack().orElse(null);
        if (!(current instanceof IrisRenderingPipeline pipeline) || pack == null) {
            return null;
        }
        ProgramSet programs = pack.getProgramSet(Iris.getCurrentDimension());
        if (programs == null) {
            return null;
        }
        try {
            CustomUniforms custom = pipeline.getCustomUniforms();
            ProgramUniforms.Builder builder = ProgramUniforms.builder(name, program);
            CommonUniforms.addCommonUniforms(
                    builder, pack.getIdMap(), programs.getPackDirectives(),
                    pipeline.getFrameUpdateNotifier(), FogMode.PER_VERTEX);
            custom.assignTo(builder);
            BuiltinReplacementUniforms.addBuiltinReplacementUniforms(builder);
            // The custom variables are pushed per pass; this object stands for the far terrain's pass.
            Object pass = new Object();
            // The same object is kept and pushed in apply(); pushing any other object would not
            // reach this builder's custom variables.
            custom.mapholderToPass(builder, pass);
            ProgramSamplers bound = null;
            if (samplers) {
                // Units 0 to 7 are excluded, so the pack's samplers can only land on higher units.
                ProgramSamplers.Builder holder = ProgramSamplers.builder(program, OWN_UNITS);
                // Reports no images and ignores any offered, so only samplers, never image units,
                // are bound for the far terrain.
                ImageHolder images = new ImageHolder() {
                    @Override
                    public boolean hasImage(String image) {
                        return false;
                    }

                    @Override
                    public void addTextureImage(IntSupplier texture, InternalTextureFormat format, String image) {}
                };
                // Running out of texture units shows up as an IllegalStateException.
                try {
                    pipeline.addGbufferOrShadowSamplers(
                            holder, images, pipeline::getFlippedAfterPrepare, false, true, true, false);
                    bound = holder.build();
                } catch (IllegalStateException full) {
                    throw new TooManySamplers(full);
                }
            }
            return new FarIrisUniforms(builder.buildUniforms(), custom, pass, bound);
        } catch (TooManySamplers full) {
            throw full;
        } catch (RuntimeException failure) {
            LordaLixMod.LOGGER.warn("Could not give far terrain the shader pack's uniforms", failure);
            return null;
        }
    }

    /** Uploads the current values of the uniforms, custom variables and samplers. */
    void apply() {
        // Order: the uniforms first, then this pass's custom variables, then the samplers if any
        // were bound.
        uniforms.update();
        custom.push(pass);
        if (samplers != null) {
            samplers.update();
        }
    }

    /** Clears Iris' record of the active uniforms and, if bound, samplers after drawing. */
    void done() {
        ProgramUniforms.clearActiveUniforms();
        if (samplers != null) {
            ProgramSamplers.clearActiveSamplers();
        }
    }

    /**
     * Removes the listeners held by the built uniforms and samplers. apply() still refers to them
     * afterwards.
     */
    void close() {
        uniforms.removeListeners();
        if (samplers != null) {
            samplers.removeListeners();
        }
    }
}
