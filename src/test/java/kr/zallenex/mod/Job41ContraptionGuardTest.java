/*
 * Claims chunk 0, 0 for alice and chunk 1, 0 for bob, with a stone on each side of the border at x
 * 15 and 16. Between console commands, it plays a drill at 14 64 5 on alice's side through each
 * guard a machine meets. The results go into seen and are compared after the run. The breaks that
 * follow show which stones survived.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.foundation.utility.BlockHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kr.zallenex.mod.land.LandProtection;
import kr.zallenex.mod.land.MachineBreaker;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 41: a Create machine works only blocks whose owner is the owner of its own spot. The mixins are not applied
 * here, so the test takes their path: the actor tick is bracketed with MachineBreaker, the BlockHelper guard and a
 * harvester's fake player are judged by that position, and assembly checks every moved block from the machine.
 */
class Job41ContraptionGuardTest {
    @TempDir
    Path dir;

    @Test
    void machineStaysWithinItsOwnersClaim() throws Exception {
        // Filled inside the aside and read on the test thread after the future has completed.
        List<Boolean> seen = new ArrayList<>();
        String out = ConsoleRun.run(dir.resolve("world"), "join alice", "join bob",
                "tp alice 5 64 5", "alice /땅 구매", "tp bob 20 64 5", "bob /땅 구매",
                "place alice stone 15 64 5", "place bob stone 16 64 5", "place bob stone 16 64 6",
                (ConsoleRun.Aside) () -> {
                    MinecraftServer server = UtopiaServer.get().server();
                    // The server is passed as the executor, so the block runs among its tasks. get
                    // waits at most 20 seconds and surfaces a failure in the block as an
                    // exception.
                    CompletableFuture.runAsync(() -> {
                        ServerLevel level = server.m_129783_();
                        BlockPos drill = new BlockPos(14, 64, 5); // on alice's claim
                        // enter makes the drill the position current() reports and returns the one
                        // it replaced. exit in finally puts that back even if a break throws.
                        BlockPos previous = MachineBreaker.enter(drill);
                        try {
                            // BlockHelperMixin's guard before each machine break without a player.
                            for (BlockPos target : List.of(new BlockPos(15, 64, 5), new BlockPos(16, 64, 5)))
                                if (LandProtection.machineMayBreak(level, MachineBreaker.current(), target))
                                    BlockHelper.destroyBlockAs(level, target, null, ItemStack.f_41583_, 0F, s -> {});
                            // A harvester breaking through its fake player.
                            FakePlayer fake = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[Create]"));
                            // x 16 falls in chunk 1 (16 >> 4), on bob's claim.
                            BlockPos bobs = new BlockPos(16, 64, 6);
                            // post returns true when a listener cancels the event, so the expected
                            // first entry, true, means the fake player's break was stopped.
                            seen.add(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, bobs, level.m_8055_(bobs), fake)));
                        } finally {
                            MachineBreaker.exit(previous);
                        }
                        // ContraptionAssemblyMixin: anchor on alice's claim, one block reaching into bob's.
                        BlockPos anchor = new BlockPos(13, 64, 5);
                        // Expected true: this checked block belongs to the drill's owner.
                        seen.add(LandProtection.machineMayBreak(level, drill, anchor.m_121955_(new BlockPos(1, 0, 0))));
                        // Expected false: this checked block lies on bob's claim.
                        seen.add(LandProtection.machineMayBreak(level, drill, anchor.m_121955_(new BlockPos(3, 0, 0))));
                        // A machine on free land cannot reach into a claim.
                        seen.add(LandProtection.machineMayBreak(level, new BlockPos(100, 64, 100), drill));
                    }, server).get(20, TimeUnit.SECONDS);
                },
                "break alice 15 64 5", "break bob 16 64 5");
        // The last entry's machine at 100 64 100 sits in chunk 6, 6, which no one claimed.
        assertEquals(List.of(true, true, false, false), seen, "fake player canceled, own block, bob's block, into claim");
        // Nothing is left at 15 64 5 because the guard let the drill break alice's own stone.
        assertTrue(reply(out, "break alice 15 64 5").contains("nothing to break"), "the drill broke its owner's block");
        // Bob's stone at 16 64 5 was skipped by machineMayBreak, so his own break still finds it.
        assertTrue(reply(out, "break bob 16 64 5").contains("broke minecraft:stone"), "bob's block stayed");
    }
}
