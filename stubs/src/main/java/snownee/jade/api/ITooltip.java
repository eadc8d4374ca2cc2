// Stand-in for Jade ITooltip: only what Utopia calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

/** The lines of one tooltip. */
public interface ITooltip {
    /**
     * The only abstract method is here, so a method reference such as lines::add can serve as a
     * tooltip; Jade's ITooltip declares many more abstract methods.
     */
    void add(Component line);
}
