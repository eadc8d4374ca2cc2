// Stand-in for Forge IKeyConflictContext: only what Utopia calls.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    /**
     * Forge's interface also declares conflicts(other); only isActive is here.
     */
    boolean isActive();
}
