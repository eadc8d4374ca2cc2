/*
 * Client-side Forge listener for screen setup. On the title screen it adds the update button and
 * may open the update screen for a first install. On the disconnect screen it looks for a text
 * widget whose message parses as an update offer. If one is found, it opens the update screen for
 * that revision, which returns to the server list. Otherwise the disconnect screen just gets the
 * update button.
 */
package kr.zallenex.mod.client.update;

import java.util.concurrent.atomic.AtomicBoolean;

import kr.zallenex.core.update.FirstInstall;
import kr.zallenex.mod.update.PackRelease;
import kr.zallenex.mod.update.RunningJar;
import kr.zallenex.mod.update.UpdateOffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Adds the update button to the title and disconnect screens, and opens the update screen
 * when a disconnect message carries an update offer.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class UpdateEvents {
	/**
	 * Makes the first-install check run at most once per process, even though the title screen is
	 * set up again each time it is shown.
	 */
	private static final AtomicBoolean FIRST_INSTALL_CHECKED = new AtomicBoolean();

	private UpdateEvents() { }

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post e) {
		if (e.getScreen() instanceof TitleScreen) {
			addUpdateButton(e);
			offerFirstInstall(e.getScreen());
			return;
		}
		if (!(e.getScreen() instanceof DisconnectedScreen)) return;
		// The first widget that carries an offer wins; no button is added in that case.
		for (GuiEventListener child : e.getScreen().m_6702_()) {
			if (!(child instanceof MultiLineTextWidget text)) continue;
			var offer = UpdateOffer.from(text.m_6035_());
			if (offer.isPresent()) {
				Minecraft mc = Minecraft.m_91087_();
				// Deferred with a check that the disconnect screen is still current, so a screen
				// the player moved to in between is not replaced.
				mc.m_6937_(() -> { if (mc.f_91080_ == e.getScreen())
						mc.m_91152_(new UpdateScreen(new JoinMultiplayerScreen(new TitleScreen()), offer.get().revision())); });
				return;
			}
		}
		addUpdateButton(e);
	}

	private static void addUpdateButton(ScreenEvent.Init.Post e) {
		var screen = e.getScreen();
		// Top-right placement: 152 wide at width - 158, which leaves 6 pixels to the right edge,
		// and 6 from the top; a null revision asks for no particular release.
		e.addListener(Button.m_253074_(UpdateScreen.text("title"),
				button -> Minecraft.m_91087_().m_91152_(new UpdateScreen(screen, null)))
				.m_252987_(screen.f_96543_ - 158, 6, 152, 20).m_253136_());
	}

	/** Opens the update screen once per session when a first install should be offered. */
	private static void offerFirstInstall(Screen title) {
		// compareAndSet lets only the first caller go on.
		if (!FIRST_INSTALL_CHECKED.compareAndSet(false, true)) return;
		if (!FirstInstall.shouldOffer(PackRelease.publicKey(), RunningJar.path().orElse(null),
				FMLPaths.MODSDIR.get(), PackRelease.staging().resolve("installed.pack"))) return;
		Minecraft mc = Minecraft.m_91087_();
		// Same guard: if the player has left the title screen by the time this runs, nothing
		// opens.
		mc.m_6937_(() -> { if (mc.f_91080_ == title) mc.m_91152_(new UpdateScreen(title, null)); });
	}
}
