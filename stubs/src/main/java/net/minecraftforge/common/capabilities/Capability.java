// Stand-in for Forge Capability: only what Utopia calls.
package net.minecraftforge.common.capabilities;

/** A named kind of service a block entity may expose through getCapability. */
public final class Capability<T> {
    private final String name;

    public Capability(String name) { this.name = name; }

    public String getName() { return name; }
}
