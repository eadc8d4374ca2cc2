/*
 * Records player block breaks and placements in an in-memory queue and writes them to the database
 * in batches. The event handlers append through add. A server-tick counter calls flush every 20
 * END phases, and flush swaps the queue out under the class lock before handing the copy to
 * UtopiaServer's database submit.
 */
package kr.zallenex.mod.land;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.blocklog.BlockAction;
import kr.zallenex.core.blocklog.BlockEntry;
import kr.zallenex.core.blocklog.BlockLog;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlockLogger {
    private BlockLogger() {}

    /**
     * Shared by the event handlers and flush. Every access holds the BlockLogger.class monitor,
     * which is the same lock the static synchronized add uses.
     */
    private static final List<BlockEntry> QUEUE = new ArrayList<>();
    private static int ticks;

    /**
     * LOWEST priority runs after other handlers, so the isCanceled check sees their final decision
     * and cancelled actions are not logged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (e.isCanceled() || !(e.getLevel() instanceof Level level)) return;
        if (e.getPlayer() instanceof FakePlayer) return;
        add(e.getPlayer(), level, e.getPos(), BlockAction.BREAK, BlockStateParser.m_116769_(e.getState()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.isCanceled() || !(e.getEntity() instanceof Player p) || p instanceof FakePlayer) return;
        if (!(e.getLevel() instanceof Level level)) return;
        add(p, level, e.getPos(), BlockAction.PLACE,
                BlockStateParser.m_116769_(e.getPlacedBlock()));
    }

    /**
     * Client-side levels are dropped. Each entry stores the wall-clock time, p.m_20148_(), the
     * dimension key as text, x, y, z, the action and the block state string.
     */
    private static synchronized void add(Player p, Level level, BlockPos pos, BlockAction a, String state) {
        if (level.m_5776_()) return;
        QUEUE.add(new BlockEntry(System.currentTimeMillis(), p.m_20148_(),
                level.m_46472_().m_135782_().toString(), pos.m_123341_(), pos.m_123342_(),
                pos.m_123343_(), a, state));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Only END phases are counted, so flush runs on every 20th one.
        if (++ticks < 20) return;
        ticks = 0;
        flush();
    }

    // Takes the queued entries and writes them to the database asynchronously.
    public static void flush() {
        List<BlockEntry> batch;
        synchronized (BlockLogger.class) {
            if (QUEUE.isEmpty()) return;
            batch = new ArrayList<>(QUEUE);
            QUEUE.clear();
        }
        // The queue is already cleared at this point, so if UtopiaServer.running() is empty the
        // batch is discarded. A failed write is logged with the entry count and not retried.
        UtopiaServer.running().ifPresent(u -> u.db().submit(c -> {
            BlockLog.insertBatch(c, batch);
            return null;
        }).exceptionally(err -> {
            Utopia.LOG.error("[Utopia] 블록 기록 저장 실패 ({}건)", batch.size(), err);
            return null;
        }));
    }
}
