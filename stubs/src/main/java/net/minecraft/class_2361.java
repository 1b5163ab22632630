// Stand-in for Minecraft's id list (intermediary class_2361): an array list with an identity map back to ids.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class class_2361<T> implements class_2359<T> {
    private final List<T> byId;
    private final Map<T, Integer> ids;

    public class_2361() {
        this(512);
    }

    public class_2361(int expected) {
        this.byId = new ArrayList<>(expected);
        this.ids = new IdentityHashMap<>(expected);
    }

    public synchronized void method_10203(T value, int id) {
        ids.put(value, id);
        while (byId.size() <= id) byId.add(null);
        byId.set(id, value);
    }

    public synchronized void method_10205(T value) {
        method_10203(value, byId.size());
    }

    @Override
    public synchronized int method_10206(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public synchronized T method_10200(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Override
    public synchronized int method_10204() {
        return ids.size();
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates a snapshot copied at this call, so later additions don't show, while
        // Minecraft's IdList filters the live list.
        return byId.stream().filter(Objects::nonNull).toList().iterator();
    }
}
