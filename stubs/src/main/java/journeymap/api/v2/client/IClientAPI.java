// Stand-in for JourneyMap IClientAPI: only what Utopia calls.
package journeymap.api.v2.client;

import journeymap.api.v2.client.display.Displayable;

/** What a plugin may put on the map. */
public interface IClientAPI {
    /** Shows a marker or overlay. */
    void show(Displayable displayable) throws Exception;

    /** Removes everything the mod has shown. */
    void removeAll(String modId);
}
