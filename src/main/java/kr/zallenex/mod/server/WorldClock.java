/*
 * Keeps a calendar tick that follows the overworld's raw world time, stored as SavedData in the
 * overworld's data storage under SAVE_KEY. Every public query and the end of every server tick go
 * through observe. observe loads or creates the CalendarData, feeds it the current raw time and
 * wall-clock millis through WorldTimeline.observe, and marks the data dirty only when that call
 * reports a change. CalendarData converts the timeline to and from NBT, flattening its boundary
 * map into one long array of key/value pairs.
 */
package kr.zallenex.mod.server;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalLong;

import kr.zallenex.core.time.WorldTimeline;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 월드 시간 기준의 Utopia 달력.
 *
 * <p>진행 상태는 오버월드의 SavedData에 저장되며, 조회할 때와 매 서버 틱마다
 * 현재 raw 월드 시간을 관측해 갱신한다.
 *
 * @see WorldTimeline
 */
@Mod.EventBusSubscriber(modid = "utopia")
public final class WorldClock {

    private static final String SAVE_KEY = "utopia_calendar";

    private WorldClock() {}

    /** 현재 calendar tick */
    public static long now(MinecraftServer server) {
        return observe(server).tick();
    }

    /**
     * Both cutoff methods observe first, so their answer reflects the current world time rather
     * than the state from the last tick.
     */
    public static long cutoff(MinecraftServer server, int days) {
        return observe(server).cutoff(days);
    }

    public static OptionalLong retentionCutoff(MinecraftServer server, int days) {
        return observe(server).retentionCutoff(days);
    }

    /** 매 틱 끝에 오버월드 시간을 관측해 달력을 갱신한다. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each tick is observed once; the null check skips ticks
        // without an overworld, where observe would fail on a null level.
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129783_() != null) {
            observe(event.getServer());
        }
    }

    private static WorldTimeline observe(MinecraftServer server) {
        ServerLevel world = server.m_129783_();
        long raw = world.m_46468_();
        long wallTime = System.currentTimeMillis();
        // The loader lambda runs when a saved tag exists and the supplier when none does; both
        // capture the current raw and wall times, so a new timeline starts at the present.
        CalendarData data = world.m_8895_().m_164861_(
                tag -> CalendarData.load(tag, raw, wallTime),
                () -> new CalendarData(new WorldTimeline(raw, wallTime)),
                SAVE_KEY);
        // observe returns true when the timeline changed, and only then is the data marked dirty
        // so the next world save writes it.
        if (data.timeline.observe(raw, wallTime)) {
            data.m_77762_();
        }
        return data.timeline;
    }

    private static final class CalendarData extends SavedData {
        private final WorldTimeline timeline;

        CalendarData(WorldTimeline timeline) {
            this.timeline = timeline;
            // Marked dirty on construction, so a newly created or freshly loaded calendar is
            // written back at the next save even if observe reports no change.
            this.m_77762_();
        }

        static CalendarData load(CompoundTag tag, long raw, long wallTime) {
            long[] values = tag.m_128467_("boundaries");
            // An empty or odd-length array cannot be split into key/value pairs, so all saved
            // state, including the stored tick, is dropped and the timeline restarts from the
            // current raw time; a 3-element array is one such case.
            if (values.length == 0 || values.length % 2 != 0) {
                return new CalendarData(new WorldTimeline(raw, wallTime));
            }
            Map<Long, Long> boundaries = new HashMap<>();
            // Pairs are read from even/odd indices, so [100, 5, 200, 9] gives {100→5, 200→9}; a
            // repeated key keeps its later value.
            for (int i = 0; i < values.length; i += 2) {
                boundaries.put(values[i], values[i + 1]);
            }
            return new CalendarData(new WorldTimeline(
                    tag.m_128454_("tick"), tag.m_128454_("raw"),
                    tag.m_128454_("adoptedAtTick"), boundaries));
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128356_("tick", timeline.tick());
            tag.m_128356_("raw", timeline.rawTick());
            tag.m_128356_("adoptedAtTick", timeline.adoptedAtTick());
            Map<Long, Long> boundaries = timeline.boundaries();
            // Written in map iteration order using the same pair layout that load reads back; an
            // empty map yields an empty array, which load treats as invalid.
            long[] values = new long[boundaries.size() * 2];
            int index = 0;
            for (Map.Entry<Long, Long> boundary : boundaries.entrySet()) {
                values[index++] = boundary.getKey();
                values[index++] = boundary.getValue();
            }
            tag.m_128388_("boundaries", values);
            return tag;
        }
    }
}
