// Stand-in for JourneyMap MarkerOverlay: only what Utopia calls.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapImage;

import net.minecraft.core.BlockPos;

/** An icon at a block. */
public class MarkerOverlay extends Overlay {
    private final BlockPos point;
    private final MapImage icon;

    public MarkerOverlay(String modId, BlockPos point, MapImage icon) {
        super(modId);
        this.point = point;
        this.icon = icon;
    }

    public BlockPos getPoint() { return point; }

    public MapImage getIcon() { return icon; }

    @Override
    public String toString() {
        return "marker " + getLabel() + " @ " + point.m_123344_() + " in " + getDimension();
    }
}
