// Stand-in for Minecraft's ShaderProgram (intermediary class_5944): reads shaders/core/<name>.json and its two sources through the factory, keeps the declared uniforms and the samplers set; binding does nothing.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.joml.Matrix4f;

public class class_5944 implements AutoCloseable {
    private static final class_284 DEFAULT_UNIFORM = new class_284("dummy", 16, false);

    private final String name;
    private final class_293 format;
    private final int program;
    private final Map<String, class_284> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new LinkedHashMap<>();
    public final class_284 field_29470;
    public final class_284 field_29471;
    public final class_284 field_29482;

    public class_5944(class_5912 factory, String name, class_293 format) throws IOException {
        this.name = name;
        this.format = format;
        JsonObject json;
        try (Reader reader = factory.method_14489(class_2960.method_60656("shaders/core/" + name + ".json"))
                .method_43039()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader definition " + name, e);
        }
        for (String stage : new String[] {"vertex", "fragment"}) {
            String source = json.get(stage).getAsString();
            String extension = stage.equals("vertex") ? ".vsh" : ".fsh";
            try (Reader ignored = factory.method_14489(class_2960.method_60656("shaders/core/" + source + extension))
                    .method_43039()) {
                // The source is only checked for presence: nothing compiles it.
            }
        }
        if (json.has("samplers")) {
            for (JsonElement sampler : json.getAsJsonArray("samplers")) {
                samplers.put(sampler.getAsJsonObject().get("name").getAsString(), null);
            }
        }
        if (json.has("uniforms")) {
            for (JsonElement element : json.getAsJsonArray("uniforms")) {
                JsonObject uniform = element.getAsJsonObject();
                String uniformName = uniform.get("name").getAsString();
                String type = uniform.get("type").getAsString();
                int count = uniform.get("count").getAsInt();
                // The declared default "values" of a uniform are not read, so uniforms start
                // without the initial values vanilla loads from the definition.
                class_284 made = new class_284(uniformName, count, type.startsWith("int"));
                uniforms.put(uniformName, made);
            }
        }
        this.program = GlStateManager.glCreateProgram();
        this.field_29470 = uniforms.get("ModelViewMat");
        this.field_29471 = uniforms.get("ProjMat");
        this.field_29482 = uniforms.get("ChunkOffset");
    }

    /** The declared uniform, or null. */
    public class_284 method_34582(String name) {
        return uniforms.get(name);
    }

    public class_284 method_35785(String name) {
        class_284 uniform = uniforms.get(name);
        return uniform != null ? uniform : DEFAULT_UNIFORM;
    }

    public void method_34583(String name, Object texture) {
        samplers.put(name, texture);
    }

    /** The texture (an id or texture object) last given to a sampler, or null. */
    public Object sampler(String name) {
        return samplers.get(name);
    }

    /** Sets the standard matrices of a draw. */
    public void method_60897(class_293.class_5596 drawMode, Matrix4f viewMatrix, Matrix4f projectionMatrix,
            class_1041 window) {
        if (field_29470 != null) {
            field_29470.method_1250(viewMatrix);
        }
        if (field_29471 != null) {
            field_29471.method_1250(projectionMatrix);
        }
    }

    public void method_34586() {
        GlStateManager._glUseProgram(program);
    }

    public void method_34585() {
        GlStateManager._glUseProgram(0);
    }

    @Override
    public void close() {
        // Only forgets the uniforms; the program made in the constructor is not deleted, whereas
        // vanilla releases the program and closes its uniforms.
        uniforms.clear();
    }
}
