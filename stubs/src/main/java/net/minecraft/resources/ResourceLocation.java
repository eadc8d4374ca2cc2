// Stand-in for Minecraft ResourceLocation: only what Utopia calls.
package net.minecraft.resources;

/** namespace:path; the namespace defaults to minecraft. Invalid text throws IllegalArgumentException. */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace, path;

    public ResourceLocation(String text) { this(split(text)); }
    public ResourceLocation(String namespace, String path) {
        // An empty namespace or path fails these patterns and throws here, while the game accepts
        // empty parts; the game also throws ResourceLocationException, not
        // IllegalArgumentException.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in resource location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }
    private ResourceLocation(String[] parts) { this(parts[0], parts[1]); }

    private static String[] split(String text) {
        int c = text.indexOf(':');
        return c < 0 ? new String[]{"minecraft", text} : new String[]{c == 0 ? "minecraft" : text.substring(0, c), text.substring(c + 1)};
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }

    /** tryParse: null when the text is not a valid location */
    public static ResourceLocation m_135820_(String text) {
        try { return text == null ? null : new ResourceLocation(text); } catch (IllegalArgumentException e) { return null; }
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
