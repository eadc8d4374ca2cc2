// Stand-in for Forge ForgeConfigSpec: only what Utopia calls.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;

/**
 * A spec of typed values under dotted paths. Values start at their defaults; {@link #load(Path)} reads a
 * TOML-ish file ([section] headers, key = value lines, # comments) and corrects what fails the spec back
 * to the default; save() on any value writes the whole file back.
 */
public class ForgeConfigSpec {
    private final Map<List<String>, Object> spec = new LinkedHashMap<>();
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private Path file;

    /** The value specs keyed by path (a List of section names then the key). */
    public Map<List<String>, Object> getSpec() { return Collections.unmodifiableMap(spec); }

    public boolean isLoaded() { return file != null; }

    /** Launcher hook: reads the file if it exists (values it lacks or that fail the spec keep/take their default), then writes it back. */
    public synchronized void load(Path path) {
        file = path;
        Map<String, String> raw = new HashMap<>();
        if (Files.isRegularFile(path)) {
            try {
                String section = "";
                // Each value must sit on one line: a TOML array spread over several lines leaves
                // just "[" as its text, which fails to parse, so the value falls back to its
                // default, and the element lines, having no '=', are skipped.
                for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                    String s = line.strip();
                    if (s.isEmpty() || s.startsWith("#")) continue;
                    if (s.startsWith("[") && s.endsWith("]")) { section = s.substring(1, s.length() - 1).strip(); continue; }
                    int eq = s.indexOf('=');
                    // A quoted key such as "name" = 1 keeps its quotes in the lookup key, so it
                    // never matches a value path, though TOML reads it as name.
                    if (eq > 0) raw.put((section.isEmpty() ? "" : section + ".") + s.substring(0, eq).strip(), s.substring(eq + 1).strip());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ConfigValue<?> v : values) {
            String text = raw.get(String.join(".", v.path));
            Object parsed = text == null ? null : parse(text, v.spec.getClazz());
            v.put(parsed == null ? v.spec.getDefault() : v.spec.correct(parsed));
        }
        save();
    }

    /** Writes every value under its section, comments first. */
    public synchronized void save() {
        if (file == null) return;
        Map<List<String>, List<ConfigValue<?>>> sections = new LinkedHashMap<>();
        for (ConfigValue<?> v : values) sections.computeIfAbsent(v.path.subList(0, v.path.size() - 1), k -> new ArrayList<>()).add(v);
        StringBuilder out = new StringBuilder();
        sections.forEach((sec, vs) -> {
            if (!sec.isEmpty()) out.append(out.length() == 0 ? "" : "\n").append('[').append(String.join(".", sec)).append("]\n");
            for (ConfigValue<?> v : vs) {
                String c = v.spec.getComment();
                if (c != null) for (String l : c.split("\n")) out.append("#").append(l).append('\n');
                out.append(v.path.get(v.path.size() - 1)).append(" = ").append(format(v.get())).append('\n');
            }
        });
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String format(Object v) {
        if (v instanceof String s) return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
        if (v instanceof Enum<?> e) return '"' + e.name() + '"';
        if (v instanceof List<?> l) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (Object o : l) j.add(format(o));
            return j.toString();
        }
        return String.valueOf(v);
    }

    /** Parses one TOML value as the spec's class; null when it does not fit. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(String t, Class<?> cls) {
        try {
            if (cls == List.class) {
                if (!t.startsWith("[") || !t.endsWith("]")) return null;
                List<Object> l = new ArrayList<>();
                for (String part : splitList(t.substring(1, t.length() - 1))) l.add(scalar(part));
                return l;
            }
            Object o = scalar(t);
            if (cls == Integer.class) return o instanceof Long n && n == n.intValue() ? n.intValue() : null;
            if (cls == Long.class) return o instanceof Long ? o : null;
            if (cls == Double.class) return o instanceof Number n ? n.doubleValue() : null;
            if (cls.isEnum()) return o instanceof String s ? Enum.valueOf((Class) cls, s) : null;
            return cls.isInstance(o) ? o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Object scalar(String t) {
        t = t.strip();
        int hash = t.startsWith("\"") ? -1 : t.indexOf('#');
        if (hash >= 0) t = t.substring(0, hash).strip();
        if (t.startsWith("\"") || t.startsWith("'")) {
            int end = t.lastIndexOf(t.charAt(0));
            String body = t.substring(1, end > 0 ? end : t.length());
            return t.charAt(0) == '\'' ? body : body.replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
        }
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        String n = t.replace("_", "");
        if (n.matches("[+-]?\\d+")) return Long.valueOf(n);
        return Double.valueOf(n);
    }

    private static List<String> splitList(String body) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '"' && (i == 0 || body.charAt(i - 1) != '\\')) quoted = !quoted;
            if (c == ',' && !quoted) { parts.add(cur.toString()); cur.setLength(0); } else cur.append(c);
        }
        if (!cur.toString().isBlank()) parts.add(cur.toString());
        return parts;
    }

    public static class Builder {
        private final ForgeConfigSpec target = new ForgeConfigSpec();
        private final List<String> current = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        /**
         * The key is ignored in this stub; Forge's builder records it as the translation key of
         * the next value.
         */
        public Builder translation(String key) { return this; }

        /**
         * A pending comment is not given to the section here; it stays for the next value defined,
         * while Forge's push attaches it to the section.
         */
        public Builder push(String name) { current.addAll(Arrays.asList(name.split("\\."))); return this; }

        public Builder push(List<String> names) { current.addAll(names); return this; }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            if (count > current.size()) throw new IllegalArgumentException("pop without a matching push");
            for (int i = 0; i < count; i++) current.remove(current.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(), path, defaultValue, defaultValue.getClass(), null, validator);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, defaultValue, Boolean.class, null, o -> o instanceof Boolean);
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptable) {
            return define(path, defaultValue, acceptable::contains);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(), path, defaultValue, List.class, null,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(), path, defaultValue, defaultValue.getDeclaringClass(), null,
                    o -> defaultValue.getDeclaringClass().isInstance(o));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(), path, defaultValue, Integer.class, new Range<>(min, max), null);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(), path, defaultValue, Long.class, new Range<>(min, max), null);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(), path, defaultValue, Double.class, new Range<>(min, max), null);
        }

        private <V extends ConfigValue<?>> V add(V value, String key, Object def, Class<?> clazz, Range<?> range, Predicate<Object> validator) {
            List<String> path = new ArrayList<>(current);
            path.addAll(Arrays.asList(key.split("\\.")));
            if (target.spec.containsKey(path)) throw new IllegalArgumentException("Duplicate config key " + path);
            ValueSpec vs = new ValueSpec(comment, clazz, range, def, validator);
            comment = null;
            ConfigValue<?> c = value;
            c.path = List.copyOf(path);
            c.spec = vs;
            c.owner = target;
            c.put(def);
            target.spec.put(c.path, vs);
            target.values.add(c);
            return value;
        }

        public ForgeConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: " + current);
            return target;
        }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final V min, max;

        Range(V min, V max) { this.min = min; this.max = max; }

        public V getMin() { return min; }

        public V getMax() { return max; }

        @SuppressWarnings("unchecked")
        public boolean test(Object o) {
            if (o == null || min.getClass() != o.getClass()) return false;
            V v = (V) o;
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        /** An out-of-range number moves to the nearer bound, as Forge corrects it; another type gets the fallback. */
        @SuppressWarnings("unchecked")
        Object correct(Object o, Object fallback) {
            if (o == null || min.getClass() != o.getClass()) return fallback;
            V v = (V) o;
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
        }
    }

    public static class ValueSpec {
        private final String comment;
        private final Class<?> clazz;
        private final Range<?> range;
        private final Object defaultValue;
        private final Predicate<Object> validator;

        ValueSpec(String comment, Class<?> clazz, Range<?> range, Object defaultValue, Predicate<Object> validator) {
            this.comment = comment;
            this.clazz = clazz;
            this.range = range;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public String getComment() { return comment; }

        public Class<?> getClazz() { return clazz; }

        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() { return (Range<V>) range; }

        public Object getDefault() { return defaultValue; }

        public boolean test(Object value) {
            return range != null ? range.test(value) : validator.test(value);
        }

        public Object correct(Object value) { return range != null ? range.correct(value, defaultValue) : test(value) ? value : defaultValue; }
    }

    public static class ConfigValue<T> {
        private List<String> path;
        private ValueSpec spec;
        private ForgeConfigSpec owner;
        private volatile T value;

        public List<String> getPath() { return path; }

        public T get() { return value; }

        /** Forge's config files autosave, so a set value is written to its file. */
        public void set(T value) {
            this.value = value;
            if (owner != null) owner.save();
        }

        @SuppressWarnings("unchecked")
        private void put(Object o) { value = (T) o; }

        @SuppressWarnings("unchecked")
        public T getDefault() { return (T) spec.getDefault(); }

        public void save() { owner.save(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {}

    public static class IntValue extends ConfigValue<Integer> {}

    public static class LongValue extends ConfigValue<Long> {}

    public static class DoubleValue extends ConfigValue<Double> {}

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {}
}
