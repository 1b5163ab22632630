// Stand-in for Minecraft's WeightedBakedModel (intermediary class_1097): the first of its models, with no weights.
package net.minecraft;

import java.util.List;

public class class_1097 implements class_1087 {
    private final List<class_1087> models;

    public class_1097(List<class_1087> models) {
        this.models = models;
    }

    @Override
    public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
        // The random is ignored here; vanilla uses it to pick a model by weight.
        return models.isEmpty() ? List.of() : models.get(0).method_4707(state, face, random);
    }

    @Override
    public class_1058 method_4711() {
        return models.get(0).method_4711();
    }
}
