// Stand-in for JourneyMap Displayable: only what Utopia calls.
package journeymap.api.v2.client.display;

/** Something a mod shows on the map. */
public abstract class Displayable {
    private final String modId;

    protected Displayable(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }
}
