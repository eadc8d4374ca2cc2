/*
 * Puts party members on the JourneyMap map as player-face markers. When JourneyMap calls
 * initialize, the plugin keeps the API handle and registers show as the sink for party position
 * snapshots. Each snapshot is handled on the client through execute: every "utopia" marker is
 * removed, then one marker per member is added in that member's dimension.
 */
package kr.zallenex.mod.client.map;

import java.util.List;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.common.JourneyMapPlugin;

import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.client.party.PartyMapMarkers;
import kr.zallenex.mod.net.PartyMapPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * JourneyMap 연결 — 파티원을 지도에 마커로 띄운다.
 *
 * 마커는 받을 때마다 모두 지우고 다시 그리는 스냅샷이다.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public final class UtopiaJourneyMapPlugin implements IClientPlugin {
    /**
     * Set in initialize before the sink is registered, so show never runs with it null.
     */
    private IClientAPI api;

    @Override
    public String getModId() {
        return "utopia";
    }

    @Override
    public void initialize(IClientAPI jmApi) {
        api = jmApi;
        PartyMapMarkers.setSink(UtopiaJourneyMapPlugin.this::show);
        Utopia.LOG.info("[Utopia] JourneyMap 연결: 파티원만 지도에 표시");
    }

    private void show(java.util.List<PartyMapPacket.Pos> members) {
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            try {
                // Clearing first drops members who are missing from this snapshot.
                api.removeAll("utopia");
                for (PartyMapPacket.Pos m : members) {
                    // Fallback texture derived from the UUID, used when the connection or its
                    // player entry is missing.
                    ResourceLocation skin = DefaultPlayerSkin.m_118627_(m.uuid());
                    if (mc.m_91403_() != null) {
                        net.minecraft.client.multiplayer.PlayerInfo info =
                                mc.m_91403_().m_104949_(m.uuid());
                        if (info != null) {
                            skin = info.m_105337_();
                        }
                    }
                    MapImage icon = new MapImage(skin, 8, 8, 8, 8, 0xFFFFFF, 1.0f);
                    icon.setDisplayWidth(14.0).setDisplayHeight(14.0).centerAnchors();
                    MarkerOverlay o = new MarkerOverlay("utopia", new BlockPos(m.x(), m.y(), m.z()), icon);
                    // A malformed dimension string throws here; the catch below then skips every
                    // later member, while the markers removed above stay removed.
                    o.setDimension(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(m.dim())));
                    o.setTitle(m.name()).setLabel(m.name()).setOverlayGroupName("party");
                    api.show(o);
                }
            } catch (Exception e) {
                Utopia.LOG.warn("[Utopia] 지도에 파티원 표시 실패: {}", e.toString());
            }
        });
    }
}
