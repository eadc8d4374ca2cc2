package kr.zallenex.mod.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.core.display.Holograms;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 홀로그램 — 월드의 허공에 글자를 띄운다.
 *
 * <p>관리 태그가 붙은 {@code text_display} 엔티티를 세워 두고 주기적으로 본다 —
 * 없으면 다시 세우고, 있으면 텍스트와 자리만 맞춘다(로드된 청크에서만).
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HologramService {

    public static final String TAG = "utopia_holo";

    /** 세울 홀로그램 목록 — DB 목록에 미리보기를 더한 카피온라이트 스냅샷. */
    private static volatile List<Holograms.Hologram> cache = List.of();

    /** 마지막으로 DB에서 읽은 홀로그램 목록. */
    private static volatile List<Holograms.Hologram> saved = List.of();

    /** 홀로그램 이름 → 살아 있는 텍스트 더미의 UUID. */
    private static final Map<String, UUID> LIVE = new ConcurrentHashMap<>();
    /** 마지막으로 세워 놓은 텍스트(JSON) — 변함없는 더미를 쓸데없이 고치지 않기 위한 기억. */
    private static final Map<String, String> SHOWN = new ConcurrentHashMap<>();

    private static int ticks;

    private HologramService() {
    }

    /** 마지막으로 DB에서 읽은 홀로그램 목록. */
    public static List<Holograms.Hologram> cached() {
        return saved;
    }

    /** DB에 저장된 홀로그램 목록. */
    public static List<Holograms.Hologram> saved() {
        return saved;
    }

    /** 홀로그램 하나를 목록에 넣고(같은 이름은 교체) 바로 세운다 — 다시 읽기를 기다리지 않는다. */
    public static void preview(Holograms.Hologram h) {
        // Copy-on-write: a new list is swapped into the volatile field so an ensure pass iterating
        // the old snapshot is unaffected.
        ArrayList<Holograms.Hologram> l = new ArrayList<>(cache);
        l.removeIf(x -> x.name().equals(h.name()));
        l.add(h);
        cache = List.copyOf(l);
        // The previewed entry lives only in cache until the next reload replaces cache with the DB
        // list.
        UtopiaServer.running().ifPresent(u -> ensure(u.server()));
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // onJoin rejects tagged dummies whose UUID is not in LIVE, so clearing here makes dummies
        // saved by an earlier run get cancelled when their chunks load; ensure then spawns fresh
        // ones.
        LIVE.clear(); // 옛 세션의 UUID는 더 쓰지 않는다
        SHOWN.clear();
        reload();
    }

    /** DB 목록을 다시 읽어 세운다 — 목록에서 빠진 것은 치운다. */
    public static void reload() {
        // The DB read runs off-thread; the continuation runs on the server executor, so LIVE and
        // world edits stay on the server thread.
        UtopiaServer.running().ifPresent(u -> u.db().submit(Holograms::all).thenAcceptAsync(list -> {
            cache = list;
            saved = list;
            // 목록에서 사라진(지워진) 홀로그램의 더미를 거둔다
            for (String name : List.copyOf(LIVE.keySet())) {
                if (list.stream().noneMatch(h -> h.name().equals(name))) {
                    remove(u.server(), name);
                }
            }
            // With SHOWN emptied, every live dummy is rewritten on the next ensure pass.
            SHOWN.clear(); // 내용이 바뀌었을 수 있다 — 목록을 다시 읽었으면 전부 다시 대조
            ensure(u.server());
        }, u.server()));
    }

    /** 홀로그램 더미를 치운다 — 지워진 홀로그램 자리에 글자가 남지 않게. */
    private static void remove(MinecraftServer server, String name) {
        // The maps are cleared even when no UUID was recorded.
        UUID id = LIVE.remove(name);
        SHOWN.remove(name);
        if (id == null) {
            return;
        }
        // The dimension is not known here, so every level is searched.
        for (net.minecraft.server.level.ServerLevel level : server.m_129785_()) {
            Entity en = level.m_8791_(id);
            if (en != null) {
                en.m_146870_();
            }
        }
    }

    /** 이 세션이 세우지 않은 관리 태그 더미는 월드에 들이지 않는다. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // Client-side joins and untagged entities are never touched.
        if (e.getLevel().m_5776_() || !e.getEntity().m_19880_().contains(TAG)) {
            return;
        }
        if (!LIVE.containsValue(e.getEntity().m_20148_())) {
            e.setCanceled(true); // 이 세션이 모르는 낡은 더미
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Only END phases count: 100 ticks at 20 per second is about 5 seconds.
        if (e.phase != TickEvent.Phase.END || ++ticks < 100) { // ~5초마다 — 더미 재확인
            return;
        }
        ticks = 0;
        UtopiaServer.running().ifPresent(u -> ensure(u.server()));
    }

    /** 캐시의 각 홀로그램이 제 자리에 더미로 있게 맞춘다. */
    static void ensure(MinecraftServer server) {
        for (Holograms.Hologram h : cache) {
            net.minecraft.server.level.ServerLevel level = server.m_129880_(
                    net.minecraft.resources.ResourceKey.m_135785_(
                            net.minecraft.core.registries.Registries.f_256858_,
                            net.minecraft.resources.ResourceLocation.m_135820_(h.dim())));
            // Unloaded chunks are skipped, so this pass never forces a chunk load.
            if (level == null || !level.m_46749_(net.minecraft.core.BlockPos.m_274561_(h.x(), h.y(), h.z()))) {
                continue; // 로드되지 않은 청크 — 다음 확인 때 다시 본다
            }
            String text = String.join("|", h.lines());
            Component comp = DisplayText.of(text, server, null);
            String json = Component.Serializer.m_130703_(comp); // 색/치환이 반영된 텍스트 — 바뀔 때만 건드린다

            UUID id = LIVE.get(h.name());
            Entity en = id == null ? null : level.m_8791_(id);
            if (en != null && !en.m_213877_()) {
                // 살아 있다 — 텍스트가 바뀌었거나 자리가 어긋났을 때만 고친다.
                if (!json.equals(SHOWN.get(h.name())) || en.m_20275_(h.x(), h.y(), h.z()) > 0.01) {
                    CompoundTag t = new CompoundTag();
                    // The full NBT is read back and only text replaced, so billboard, line_width
                    // and Tags survive.
                    en.m_20240_(t);
                    t.m_128359_("text", json);
                    en.m_20258_(t);
                    en.m_6027_(h.x(), h.y(), h.z());
                    SHOWN.put(h.name(), json);
                }
                continue;
            }
            // The UUID was recorded but the entity is gone or removed in this level.
            if (id != null) {
                remove(server, h.name()); // ID는 남았지만 엔티티가 없다 — 치우고 다시 세운다
            }
            spawn(level, h, json);
        }
    }

    /** 텍스트 더미를 세운다. 빌보드 center = 항상 정면을 향한다. */
    private static void spawn(net.minecraft.server.level.ServerLevel level, Holograms.Hologram h, String json) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", "minecraft:text_display");
        tag.m_128359_("text", json); // 컴포넌트 JSON 문자열
        tag.m_128359_("billboard", "center");
        tag.m_128405_("line_width", 400);
        ListTag tags = new ListTag();
        tags.add(net.minecraft.nbt.StringTag.m_129297_(TAG));
        tags.add(net.minecraft.nbt.StringTag.m_129297_(TAG + ":" + h.name())); // 이름별 태그
        tag.m_128365_("Tags", tags);

        Entity en = EntityType.m_20645_(tag, level, e -> {
            e.m_7678_(h.x(), h.y(), h.z(), 0, 0);
            return e;
        });
        if (en == null) {
            return;
        }
        // LIVE must hold the UUID before the add, because onJoin fires during it and would cancel
        // an unknown tagged entity.
        LIVE.put(h.name(), en.m_20148_());
        if (level.m_7967_(en)) {
            SHOWN.put(h.name(), json);
        } else {
            // If the add fails, the UUID is forgotten so the next ensure retries.
            LIVE.remove(h.name());
        }
    }
}
