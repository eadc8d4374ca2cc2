/*
 * Checks how a second client draws a player who holds the tablet. player1 opens the hub and
 * player2 joins as the client. A probe reads player1's entity id on the server; holderId must be
 * set before look runs. Each look posts one frame's render events for that player and appends the
 * arm pose it finds, before and after player1 is killed.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: a player who comes near sees another player holding the tablet, and sees it lowered when that player dies. */
class Job12TabletTest {
    @TempDir
    Path dir;

    /**
     * holderId is written by the first probe and read by every look.
     */
    private int holderId;
    private final StringBuilder poses = new StringBuilder();

    /** Draws player1 as this client would for one frame (the host renderer's events) and notes its arm pose. */
    private void look() throws InterruptedException {
        Thread.sleep(300); // the lift and lower animations run on real time
        // This fetches the entity numbered holderId through the client and casts it to
        // AbstractClientPlayer.
        AbstractClientPlayer seen = (AbstractClientPlayer) Minecraft.m_91087_().f_91073_.m_6815_(holderId);
        PlayerRenderer r = EntityRenderersEvent.AddLayers.SKINS.get("default");
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(seen, r));
        // The pose appended here is the one the Pre event's handlers left on the renderer.
        poses.append(r.m_7200_().f_102816_).append(' ');
        // Posting the matching Post event ends the frame, as the renderer does after drawing.
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(seen, r));
    }

    @Test
    void watcherSeesTabletUntilHolderDies() throws Exception {
        // ConsoleRun.run rethrows a failing probe, so an error inside look fails the test.
        ConsoleRun.run(dir.resolve("world"), "client player1", "join player1", "key key.utopia.open_hub", "tick 6",
                "client player2", "join player2",
                (ConsoleRun.Probe) () -> holderId = UtopiaServer.get().server().m_6846_().getPlayerByName("player1").m_19879_(),
                (ConsoleRun.Probe) this::look,
                "hurt player1 100",
                (ConsoleRun.Probe) this::look);
        // The first look sees the raised tablet; the look after "hurt player1 100" sees EMPTY.
        assertEquals("UTOPIA_TABLET EMPTY ", poses.toString());
    }
}
