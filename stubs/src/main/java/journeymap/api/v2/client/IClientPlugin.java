// Stand-in for JourneyMap IClientPlugin: only what Utopia calls.
package journeymap.api.v2.client;

/** A client plugin; JourneyMap hands it the API once the map is ready. */
public interface IClientPlugin {
    String getModId();

    void initialize(IClientAPI jmClientApi);
}
