/*
 * Tests ChunkyController against an in-memory SQLite database, a fake Chunky port and an Env whose
 * clock, online count, disk space, border and spawn are fixed by the test. Env runs database tasks
 * and main-thread work inline, so every controller call finishes before it returns, and the fake's
 * recorded calls can be checked right after. Time moves only when idle() advances the clock by the
 * idle grace. Player numbers change only when the test sets online and calls onLogin or onLogout.
 */
package kr.zallenex.mod.chunky;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.db.DbTask;
import kr.zallenex.core.db.Migrations;
import kr.zallenex.core.pregen.ChunkRect;
import kr.zallenex.core.pregen.PregenWorlds;
import kr.zallenex.mod.config.UtopiaConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChunkyControllerTest {
    private static final String OW = "minecraft:overworld";

    private Connection db;
    /**
     * Test clock in milliseconds; only idle() advances it.
     */
    private long now = 1_000_000;
    /**
     * The player count Env reports; it is set before onLogin or onLogout so the two agree.
     */
    private int online;
    private final FakePort port = new FakePort();
    private ChunkyController controller;

    @BeforeEach
    void setUp() throws Exception {
        // Each test gets a fresh in-memory database, migrated to the full schema.
        db = DriverManager.getConnection("jdbc:sqlite::memory:");
        Migrations.applyAll(db);
        // SERVER is shared static config, so each test sets every value it relies on: a 64-block
        // radius and target, with only the overworld enabled.
        UtopiaConfig.Server cfg = UtopiaConfig.SERVER;
        cfg.chunkyAutoEnabled.set(true);
        cfg.chunkyRadiusBlocks.set(64);
        cfg.chunkyOverworldTargetBlocks.set(64);
        cfg.chunkyNetherEnabled.set(false);
        cfg.chunkyEndEnabled.set(false);
        controller = new ChunkyController(port, new Env());
        // The tests use port.listener later, so the controller must have called listen by the end
        // of setUp.
        controller.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        db.close();
    }

    /** Waits out the idle grace in an empty server, then samples. */
    private void idle() {
        // Advancing by exactly the grace is enough for the next sample to count as idle.
        now += ChunkyController.IDLE_GRACE_MS;
        controller.sample(null);
    }

    @Test
    void startsWhenIdlePausesOnLoginAndResumes() {
        // At the starting time no grace has passed, so sampling starts nothing.
        controller.sample(null);
        assertEquals(List.of(), port.calls, "no start before the idle grace");
        idle();
        // Target 64 blocks around spawn (0,0) is chunks -4..4, one sector.
        assertEquals(List.of("start " + OW + " -4,-4..4,4"), port.calls);

        online = 1;
        // A login pauses the running task at once, and the fake records the pause as the second
        // call.
        controller.onLogin(1);
        assertEquals("pause " + OW, port.calls.get(1));
        assertEquals("PAUSED_OCCUPIED", controller.status().state());

        online = 0;
        controller.onLogout(0);
        // After logout the grace must pass again before the controller resumes.
        idle();
        assertEquals("resume " + OW, port.calls.get(2));
        assertEquals("RUNNING", controller.status().state());
    }

    @Test
    void finishedSectorIsStoredAndTargetReached() {
        idle();
        // Removing the selection from running imitates Chunky ending the task before the listener
        // is told.
        ChunkyPort.Sel sel = port.running.remove(OW);
        port.listener.finished(OW, sel, ChunkyPort.Outcome.DISPATCHED);
        // 81 chunks is the full -4..4 square, 9 by 9, reported at 100 percent.
        port.listener.progress(OW, 81, 100f, 40, true);
        idle();

        // Only the first start is in calls: with its sector done, the second idle sample starts
        // nothing.
        assertEquals(1, port.calls.size(), "the only sector is done, nothing starts again");
        ChunkyStatus s = controller.status();
        assertEquals("ALL_DONE", s.state());
        assertEquals(1, s.doneSectors());
        assertEquals(81, s.completedChunks());
    }

    private final class Env implements ChunkyController.Env {
        @Override
        public <T> CompletableFuture<T> db(DbTask<T> task) {
            try {
                // Runs the task synchronously on the test's connection; a thrown exception becomes
                // a failed future instead of escaping.
                return CompletableFuture.completedFuture(task.run(db));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        /**
         * Main-thread work runs at once on the caller's thread.
         */
        @Override public void main(Runnable r) { r.run(); }
        @Override public long now() { return now; }
        @Override public int online() { return online; }
        @Override public long freeGiB() { return -1; }
        /**
         * A border of 100 chunks each way is wider than the 64-block target, so it does not cut
         * the area.
         */
        @Override public Optional<ChunkRect> border(PregenWorlds.World world) { return Optional.of(new ChunkRect(-100, -100, 100, 100)); }
        @Override public PregenWorlds.Point spawn() { return new PregenWorlds.Point(0, 0); }
    }

    /** Chunky as the controller sees it: tasks by world, saved on pause. */
    private static final class FakePort implements ChunkyPort {
        final List<String> calls = new ArrayList<>();
        final Map<String, Sel> running = new HashMap<>();
        final Map<String, Saved> saved = new HashMap<>();
        Listener listener;

        @Override public boolean ready() { return true; }
        @Override public String version() { return "test"; }
        @Override public Optional<Sel> running(String world) { return Optional.ofNullable(running.get(world)); }
        @Override public Optional<Saved> saved(String world) { return Optional.ofNullable(saved.get(world)); }
        @Override public void listen(Listener l) { listener = l; }

        @Override
        public boolean start(String world, ChunkRect r) {
            calls.add("start " + world + " " + r);
            running.put(world, new Sel(r.centerBlockX(), r.centerBlockZ(), r.radiusBlockX(), r.radiusBlockZ()));
            return true;
        }

        @Override
        public boolean resume(String world) {
            calls.add("resume " + world);
            running.put(world, saved.get(world).sel());
            return true;
        }

        @Override
        public boolean pause(String world) {
            calls.add("pause " + world);
            Sel s = running.remove(world);
            // Pausing moves the selection from running to saved and then reports PAUSED through
            // the listener; resume reads that saved selection back.
            saved.put(world, new Saved(s, false));
            listener.finished(world, s, Outcome.PAUSED);
            return true;
        }
    }
}
