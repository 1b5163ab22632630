// Stand-in for Minecraft's GameRenderer (intermediary class_757): the camera and lightmap; a frame renders the world (which updates the camera and walks the world renderer), tries the world's icon in single player, then the HUD and the screen; shader programs are not loaded (null).
package net.minecraft;

import java.nio.file.Files;
import java.nio.file.Path;
import org.joml.Matrix4f;

public class class_757 implements AutoCloseable {
    private static class_5944 positionTexColorProgram;
    private static class_5944 renderTypeTranslucentProgram;

    private final class_310 field_4015;
    private final class_4184 field_18765 = new class_4184();
    private final class_765 field_4026;
    private boolean hasWorldIcon;
    private long lastIconAttempt;

    public class_757(class_310 client) {
        this.field_4015 = client;
        this.field_4026 = new class_765(this, client);
    }

    public static class_5944 method_34543() {
        return positionTexColorProgram;
    }

    public static class_5944 method_34498() {
        return renderTypeTranslucentProgram;
    }

    public class_4184 method_19418() {
        return field_18765;
    }

    /** The far plane: the view distance in blocks. */
    public float method_3193() {
        return field_4015.field_1690.method_38521() * 16.0F;
    }

    /** One frame: the world and the HUD, when asked for and there is a world, then the open screen. */
    public void method_3192(class_9779 tickCounter, boolean renderLevel) {
        if (renderLevel && field_4015.field_1687 != null) {
            method_3188(tickCounter);
            tryWorldIcon();
        }
        class_332 context = new class_332(field_4015, field_4015.method_22940().method_23000());
        if (renderLevel && field_4015.field_1687 != null) {
            field_4015.field_1705.method_1753(context, tickCounter);
        }
        if (field_4015.field_1755 != null) {
            field_4015.field_1755.method_25394(context, 0, 0, tickCounter.method_60637(false));
        }
    }

    /** One world frame: the camera follows the camera entity, then the world renderer runs. */
    public void method_3188(class_9779 tickCounter) {
        float tickDelta = tickCounter.method_60637(true);
        class_1297 entity = field_4015.method_1560();
        if (entity == null || field_4015.field_1687 == null) {
            return;
        }
        // Always first person, both flags false; the game passes third-person and front-view from
        // the perspective option.
        field_18765.method_19321(field_4015.field_1687, entity, false, false, tickDelta);
        class_1041 window = field_4015.method_22683();
        // A fixed 70-degree field of view; the game takes it from the field of view option and
        // view effects.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0),
                (float) window.method_4489() / window.method_4506(), 0.05F, Math.max(method_3193() * 4.0F, 32.0F));
        Matrix4f view = new Matrix4f().rotation(field_18765.method_23767().conjugate(new org.joml.Quaternionf()));
        field_4015.field_1769.method_22710(tickCounter, false, field_18765, this, field_4026, view, projection);
    }

    /** In single player, at most once a second until the world has its icon: tries to take it. */
    private void tryWorldIcon() {
        if (hasWorldIcon || !field_4015.method_1542()) {
            return;
        }
        long now = class_156.method_658();
        if (now - lastIconAttempt < 1000L) {
            return;
        }
        lastIconAttempt = now;
        Path icon = field_4015.method_1576().method_27050(class_5218.field_24188).resolve("icon.png");
        if (Files.isRegularFile(icon)) {
            hasWorldIcon = true;
        } else {
            method_3176(icon);
        }
    }

    /** Saves the world's icon once enough of it is built (a blank image here). */
    public void method_3176(Path path) {
        // The world renderer here always reports 0 built sections, so no icon is ever written and
        // the attempt repeats each second.
        if (field_4015.field_1769.method_3246() > 10) {
            try (class_1011 image = class_318.method_1663(field_4015.method_1522())) {
                image.method_4325(path.toFile());
            } catch (java.io.IOException e) {
                // The icon is optional.
            }
        }
    }

    @Override
    public void close() {
        field_4026.close();
    }
}
