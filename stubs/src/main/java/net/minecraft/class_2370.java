// Stand-in for Minecraft's simple registry (intermediary class_2370): maps of id, key, raw id and holder, plus tag members.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class class_2370<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
    private final List<class_6880.class_6883<T>> byRawId = new ArrayList<>();
    private final class_2960 defaultId;

    public class_2370(class_5321<? extends class_2378<T>> key) {
        this(key, null);
    }

    /** A registry whose lookups by unknown id give the value under defaultId (a defaulted registry). */
    public class_2370(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Adds a value under an id (a value already there keeps its place). */
    @SuppressWarnings("unchecked")
    public synchronized class_6880.class_6883<T> register(class_2960 id, T value) {
        class_6880.class_6883<T> old = byId.get(id);
        // A taken id keeps its holder and the new value is dropped; the game's registry throws on
        // a duplicate key instead.
        if (old != null) return old;
        class_6880.class_6883<T> holder = new class_6880.class_6883<>(
                class_5321.method_29179((class_5321<class_2378<T>>) key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        byRawId.add(holder);
        return holder;
    }

    /** Puts the value under id into a tag. */
    public synchronized void tag(class_6862<T> tag, class_2960 id) {
        class_6880.class_6883<T> holder = byId.get(id);
        if (holder != null) holder.tags.add(tag);
    }

    /** Puts a registered value into a tag. */
    public synchronized void tag(class_6862<T> tag, T value) {
        class_6880.class_6883<T> holder = byValue.get(value);
        if (holder != null) holder.tags.add(tag);
    }

    /** The holder of a registered value. */
    public synchronized Optional<class_6880.class_6883<T>> holderOf(T value) {
        return Optional.ofNullable(byValue.get(value));
    }

    @Override
    public class_5321<? extends class_2378<T>> method_30517() {
        return key;
    }

    @Override
    public synchronized class_2960 method_10221(T value) {
        class_6880.class_6883<T> holder = byValue.get(value);
        return holder == null ? defaultId : holder.method_40237().method_29177();
    }

    @Override
    public synchronized Optional<class_5321<T>> method_29113(T value) {
        return Optional.ofNullable(byValue.get(value)).map(class_6880.class_6883::method_40237);
    }

    @Override
    public synchronized T method_10223(class_2960 id) {
        class_6880.class_6883<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.comp_349();
    }

    @Override
    public T method_29107(class_5321<T> key) {
        return key == null ? null : method_10223(key.method_29177());
    }

    @Override
    public synchronized boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Set<class_2960> method_10235() {
        return Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key) {
        return Optional.ofNullable(byId.get(key.method_29177()));
    }

    @Override
    public synchronized Stream<class_6880.class_6883<T>> method_40270() {
        return List.copyOf(byRawId).stream();
    }

    @Override
    public class_2359<class_6880<T>> method_40295() {
        class_2370<T> self = this;
        return new class_2359<>() {
            @Override
            public int method_10206(class_6880<T> holder) {
                synchronized (self) {
                    return holder instanceof class_6880.class_6883<T> ref ? byRawId.indexOf(ref)
                            : self.method_10206(holder.comp_349());
                }
            }

            @Override
            public class_6880<T> method_10200(int id) {
                synchronized (self) {
                    return id >= 0 && id < byRawId.size() ? byRawId.get(id) : null;
                }
            }

            @Override
            public int method_10204() {
                return self.method_10204();
            }

            @Override
            public Iterator<class_6880<T>> iterator() {
                synchronized (self) {
                    return List.<class_6880<T>>copyOf(byRawId).iterator();
                }
            }
        };
    }

    @Override
    public class_7871<T> method_46771() {
        return key -> method_40264(key);
    }

    @Override
    public synchronized Iterable<class_6880<T>> method_40286(class_6862<T> tag) {
        List<class_6880<T>> members = new ArrayList<>();
        for (class_6880.class_6883<T> holder : byRawId) {
            if (holder.method_40220(tag)) members.add(holder);
        }
        return members;
    }

    @Override
    public synchronized int method_10206(T value) {
        class_6880.class_6883<T> holder = byValue.get(value);
        return holder == null ? -1 : byRawId.indexOf(holder);
    }

    @Override
    public synchronized T method_10200(int id) {
        return id >= 0 && id < byRawId.size() ? byRawId.get(id).comp_349() : null;
    }

    @Override
    public synchronized int method_10204() {
        return byRawId.size();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return byRawId.stream().map(class_6880::comp_349).toList().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
