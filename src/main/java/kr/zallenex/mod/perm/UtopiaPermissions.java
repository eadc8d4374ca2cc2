package kr.zallenex.mod.perm;

import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * 관리자(ADMIN) 판정용 Forge PermissionAPI 노드.
 *  기본값 핸들러는 플레이어면 네이티브 OP(isOp)로, 플레이어가 없으면(player==null) DB 의 ADMIN 여부로 답한다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UtopiaPermissions {

    /**
     * An online player is judged by the live OP list, so an OP change applies at once. A uuid-only
     * query falls back to the cached DB role, and is false when no server is running.
     */
    public static final PermissionNode<Boolean> ADMIN = new PermissionNode<>(
            "utopia", "admin", PermissionTypes.BOOLEAN,
            (player, uuid, context) -> player != null
                    ? AdminSync.isOp(player)
                    : UtopiaServer.running().map(u -> u.players().isAdmin(uuid)).orElse(false));

    private UtopiaPermissions() {
    }

    @SubscribeEvent
    public static void onGatherNodes(PermissionGatherEvent.Nodes e) {
        e.addNodes(ADMIN);
    }

    /**
     * 권한 판정. 엔티티 없는 source(콘솔 등)는 네이티브 권한 레벨(≥4)로, 플레이어는 ADMIN 노드로 판정한다. 그 밖의 엔티티는 false.
     */
    public static boolean isAdmin(net.minecraft.commands.CommandSourceStack source) {
        if (source.m_81373_() == null) {
            // Sources without an entity need permission level 4.
            return source.m_6761_(4);
        }
        // Entities that are not players always get false.
        return source.m_81373_() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, ADMIN);
    }

}
