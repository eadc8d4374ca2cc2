// Stand-in for Jade IWailaPlugin: only what Utopia calls.
package snownee.jade.api;

/** A Jade plugin; on the client Jade hands it the registration. */
public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {}
}
