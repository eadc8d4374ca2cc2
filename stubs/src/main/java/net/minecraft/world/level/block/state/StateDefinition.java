// Stand-in for Minecraft StateDefinition: only what Utopia calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties a block's states have. */
public final class StateDefinition {
    private StateDefinition() {}

    /** Collects the properties a block declares in createBlockStateDefinition. */
    public static class Builder<O, S> {
        private final List<Property<?>> properties = new ArrayList<>();

        /** add */
        public Builder<O, S> m_61104_(Property<?>... ps) {
            // Accepts a repeated property without complaint, where Minecraft's builder throws on a
            // duplicate name.
            Collections.addAll(properties, ps);
            return this;
        }

        public List<Property<?>> properties() { return properties; }
    }
}
