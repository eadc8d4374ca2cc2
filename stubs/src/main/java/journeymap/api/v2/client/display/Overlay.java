// Stand-in for JourneyMap Overlay: only what Utopia calls.
package journeymap.api.v2.client.display;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A map overlay: the dimension it belongs to and its texts. */
public abstract class Overlay extends Displayable {
    private ResourceKey<Level> dimension;
    private String title, label, overlayGroupName;

    protected Overlay(String modId) {
        super(modId);
    }

    public Overlay setDimension(ResourceKey<Level> dimension) { this.dimension = dimension; return this; }

    public Overlay setTitle(String title) { this.title = title; return this; }

    public Overlay setLabel(String label) { this.label = label; return this; }

    public Overlay setOverlayGroupName(String name) { this.overlayGroupName = name; return this; }

    public ResourceKey<Level> getDimension() { return dimension; }

    public String getTitle() { return title; }

    public String getLabel() { return label; }

    public String getOverlayGroupName() { return overlayGroupName; }
}
