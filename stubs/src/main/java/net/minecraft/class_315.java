// Stand-in for Minecraft's GameOptions (intermediary class_315): the option values kept, with vanilla's defaults.
package net.minecraft;

public class class_315 {
    public boolean field_1842;
    public final class_304 field_1867 = new class_304("key.sprint", class_3675.class_307.field_1668, 341,
            "key.categories.movement");
    private final class_7172<Integer> viewDistance = new class_7172<>(12);
    private final class_7172<Integer> simulationDistance = new class_7172<>(12);
    private final class_7172<Integer> maxFps = new class_7172<>(120);
    private final class_7172<Boolean> enableVsync = new class_7172<>(true);
    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Boolean> bobView = new class_7172<>(true);
    private final class_7172<class_4063> cloudRenderMode = new class_7172<>(class_4063.field_18164);
    private int serverViewDistance;

    public class_7172<Integer> method_42503() {
        return viewDistance;
    }

    public class_7172<Integer> method_42510() {
        return simulationDistance;
    }

    public class_7172<Integer> method_42524() {
        return maxFps;
    }

    public class_7172<Boolean> method_42433() {
        return enableVsync;
    }

    public class_7172<Integer> method_41808() {
        return fov;
    }

    public class_7172<Boolean> method_42448() {
        return bobView;
    }

    public class_7172<class_4063> method_42528() {
        return cloudRenderMode;
    }

    /** The clouds to draw: off when the view distance is under 4 chunks, else as set. */
    public class_4063 method_1632() {
        return method_38521() >= 4 ? cloudRenderMode.method_41753() : class_4063.field_18162;
    }

    /** Host: the server's view distance (0 for none), which caps the client's. */
    public void setServerViewDistance(int serverViewDistance) {
        this.serverViewDistance = serverViewDistance;
    }

    public int method_38521() {
        return serverViewDistance > 0 ? Math.min(serverViewDistance, viewDistance.method_41753())
                : viewDistance.method_41753();
    }
}
