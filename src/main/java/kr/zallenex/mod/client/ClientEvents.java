/*
 * Handles client input for the mod's screens: hub, notification and bank keys open screens from
 * the game, the hub key closes our screens one step at a time, and an admin use with both Screen
 * checks held opens hologram editing. A tablet session runs from beginTablet to endTablet and
 * keeps tabletHub, tabletLevel and the back stack tabletScreens. While a session lasts, app
 * screens are sized, drawn and given mouse input through TabletViewport projections, and the hand
 * is hidden. hubKeyScreen and hubKeyArmed are shared by the key, mouse and polling handlers so
 * that the press that opened a screen does not also close it.
 */
package kr.zallenex.mod.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;

import kr.zallenex.mod.client.admin.HologramEditScreen;
import kr.zallenex.mod.client.hub.HubScreen;
import kr.zallenex.mod.client.hub.TabletFrame;
import kr.zallenex.mod.client.hub.TabletViewport;
import kr.zallenex.mod.client.invite.VerifyScreen;
import kr.zallenex.mod.client.notify.NotificationsScreen;
import kr.zallenex.mod.client.party.PartyHudPlaceScreen;
import kr.zallenex.mod.client.ui.UtopiaTextArea;
import kr.zallenex.mod.net.TabletPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * 클라이언트 전용 입력·키 처리. 허브 화면(HubScreen)을 닫는 단일키 로직이 이 한 곳에 모인다.
 *
 * <p>관리자가 Ctrl+Shift를 누른 채 사용(우클릭)하면 홀로그램 설정 화면을 연다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientEvents {

    /**
     * Holds only static event handlers, so no instance is ever made.
     */
    private ClientEvents() {
    }

    /** 위치는 조준한 블럭 면 앞, 조준한 엔티티, 아니면 시선 3칸 앞이다. */
    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        // The use goes ahead as normal unless it is a use-item trigger, mc.f_91074_ is set,
        // mc.f_91080_ is null, ClientState reports admin and both Screen checks hold.
        if (!e.isUseItem() || mc.f_91074_ == null || mc.f_91080_ != null
                || !ClientState.isAdmin() || !Screen.m_96637_() || !Screen.m_96638_()) {
            return;
        }
        // Canceling stops the item use, and setSwingHand(false) stops the swing, so only the
        // hologram screen results.
        e.setCanceled(true);
        e.setSwingHand(false);
        Vec3 at;
        // For a block hit, the point moves half of the direction's Vec3i away from the hit, plus
        // 0.7 on y for Direction.UP; e.g. a hit at (10, 64, 5) on UP gives (10, 65.2, 5).
        if (mc.f_91077_ instanceof BlockHitResult b && b.m_6662_() != HitResult.Type.MISS) {
            Vec3i n = b.m_82434_().m_122436_();
            at = b.m_82450_().m_82520_(n.m_123341_() * 0.5,
                    n.m_123342_() * 0.5 + (b.m_82434_() == Direction.UP ? 0.7 : 0.0), n.m_123343_() * 0.5);
        } else if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.ENTITY) {
            at = mc.f_91077_.m_82450_();
        } else {
            // Fallback point is the m_20154_ vector scaled by 3.0, added to m_146892_.
            at = mc.f_91074_.m_146892_().m_82549_(mc.f_91074_.m_20154_().m_82490_(3.0));
        }
        // HologramEditScreen.at receives the string form of the level's m_46472_ key together with
        // the chosen point.
        mc.m_91152_(HologramEditScreen.at(mc.f_91074_.m_9236_().m_46472_().m_135782_().toString(), at));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // ClientTickEvent fires in both the START and END phases, so handling only END does this
        // work once per tick.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Each loop runs until m_90859_ returns false, so presses made while mc.f_91080_ is set
        // are used up without effect and are not replayed later.
        while (UtopiaKeys.OPEN_NOTIFICATIONS.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                mc.m_91152_(new NotificationsScreen(null));
            }
        }
        while (UtopiaKeys.OPEN_HUB.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                // When both player checks pass, the tablet hub becomes hubKeyScreen and is
                // disarmed, so the still-held key that opened it cannot close it until released;
                // otherwise ClientHub.open builds the plain hub.
                if (mc.f_91074_.m_6084_() && !mc.f_91074_.m_5833_()) {
                    HubScreen hub = ClientHub.openTablet("");
                    if (hub != null) {
                        hubKeyScreen = hub;
                        hubKeyArmed = false;
                    }
                } else {
                    ClientHub.open("");
                }
            }
        }
        while (UtopiaKeys.OPEN_BANK.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                ClientHub.open("bank");
            }
        }
        // 월드 전환·사망·관전 전환이나 우리 화면 이탈로 태블릿 세션이 끊기면 정리한다.
        if (tabletHub != null && (mc.f_91073_ != tabletLevel || mc.f_91074_ == null
                || !mc.f_91074_.m_6084_() || mc.f_91074_.m_5833_()
                || !closableByHubKey(mc.f_91080_))) {
            // endTablet tells the server the tablet closed and empties the stack, so an old
            // session's screens are not carried into the next one.
            endTablet(mc);
        }
    }

    /**
     * 우리 화면에서 허브 키를 누르면 한 단계 닫는다. 입력칸에 타이핑 중이면 글자 입력으로 넘긴다.
     */
    @SubscribeEvent
    public static void onScreenKey(ScreenEvent.KeyPressed.Pre e) {
        Screen screen = e.getScreen();
        // Only our screens react, and only to a key event that matches OPEN_HUB's mapping.
        if (!closableByHubKey(screen)
                || !UtopiaKeys.OPEN_HUB.m_90832_(e.getKeyCode(), e.getScanCode())) {
            return;
        }
        // Returning without canceling lets the key reach the focused text field as a character.
        if (typing(screen)) {
            return;
        }
        // The event is canceled even when the close below is skipped, so the hub key does nothing
        // else on our screens.
        e.setCanceled(true);
        // A screen other than hubKeyScreen closes at once; hubKeyScreen closes only after a
        // release has armed it.
        if (screen != hubKeyScreen || hubKeyArmed) {
            closeByHubKey(screen);
        }
    }

    /** 화면을 연 누름으로 바로 닫히지 않도록, 허브 키가 한 번 떼어진 뒤에만 닫기를 허용한다. */
    private static Screen hubKeyScreen;
    /**
     * False right after a screen is opened or closed by the hub key; set true by a key or mouse
     * release on that screen, or when the poll sees the key up.
     */
    private static boolean hubKeyArmed;

    @SubscribeEvent
    public static void onScreenKeyReleased(ScreenEvent.KeyReleased.Pre e) {
        if (e.getScreen() == hubKeyScreen
                && UtopiaKeys.OPEN_HUB.m_90832_(e.getKeyCode(), e.getScanCode())) {
            hubKeyArmed = true;
        }
    }

    /** 허브 키가 마우스 버튼에 묶인 경우의 닫기. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenMouse(ScreenEvent.MouseButtonPressed.Pre e) {
        Screen screen = e.getScreen();
        // Unlike the keyboard path there is no typing check, because a mouse button never types
        // into a field.
        if (!closableByHubKey(screen) || !UtopiaKeys.OPEN_HUB.m_90830_(e.getButton())) {
            return;
        }
        // HIGHEST priority runs this before onTabletAppButton; the cancel here keeps that handler
        // from also passing the click to the app.
        e.setCanceled(true);
        if (screen != hubKeyScreen || hubKeyArmed) {
            closeByHubKey(screen);
        }
    }

    /**
     * HIGHEST priority lets this arm before onTabletAppRelease cancels the same release.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenMouseReleased(ScreenEvent.MouseButtonReleased.Pre e) {
        if (e.getScreen() == hubKeyScreen && UtopiaKeys.OPEN_HUB.m_90830_(e.getButton())) {
            hubKeyArmed = true;
        }
    }

    /** 태블릿 세션 중 연 화면의 뒤로가기 스택. 바닥은 허브다. */
    private static final ArrayList<Screen> tabletScreens = new ArrayList<>();
    /** 태블릿 모드로 연 허브. null이면 태블릿 세션이 없다. */
    private static HubScreen tabletHub;
    /**
     * Level the session began in; a different mc.f_91073_ blocks pressTablet and ends the session
     * on the next tick.
     */
    private static ClientLevel tabletLevel;

    /** 같은 월드의 현재 태블릿 허브일 때만 서버에 버튼 눌림을 보낸다. */
    public static void pressTablet(HubScreen hub, boolean screenOn) {
        // Compared by identity, so a hub from an ended session, or a level change, sends nothing.
        if (tabletHub == hub && Minecraft.m_91087_().f_91073_ == tabletLevel) {
            UtopiaNet.sendToServer(new TabletPackets.Button(screenOn));
        }
    }

    /**
     * Called by ClientHub.openTablet only after the hub has become mc.f_91080_; the caller then
     * calls pressTablet, which passes because tabletHub and tabletLevel were just set.
     */
    static void beginTablet(Minecraft mc, HubScreen hub) {
        endTablet(mc); // 이전 세션 정리
        tabletHub = hub;
        tabletLevel = mc.f_91073_;
        // 허브를 뒤로가기 스택의 바닥에 둔다.
        tabletScreens.add(hub);
        // Paired with the SetOpen(false) that endTablet sends.
        UtopiaNet.sendToServer(new TabletPackets.SetOpen(true));
    }

    /** 태블릿 세션 중 허브·컨테이너·파티 HUD 배치 화면을 뺀 우리 화면은 태블릿 앱으로 그린다. */
    public static boolean isTabletApp(Screen screen) {
        // closableByHubKey rejects null and VerifyScreen, so neither is ever drawn as a tablet
        // app.
        return tabletHub != null && !(screen instanceof HubScreen)
                && !(screen instanceof AbstractContainerScreen<?>)
                && !(screen instanceof PartyHudPlaceScreen) && closableByHubKey(screen);
    }

    /** 태블릿 앱 화면은 LCD 크기를 기준으로 배치한다. */
    @SubscribeEvent
    public static void onTabletAppLayout(ScreenEvent.Init.Pre e) {
        // Init.Pre lets sizeApp set the app's size before the screen lays out its widgets.
        if (isTabletApp(e.getScreen())) {
            TabletViewport.current().sizeApp(e.getScreen());
        }
    }

    /**
     * 태블릿 세션 중 연 화면을 뒤로가기 스택에 쌓는다. 스택에 이미 있는 화면으로 돌아오면 그 위를
     * 잘라내고, 허브가 아니면 화면을 켠 것으로 서버에 알린다.
     */
    @SubscribeEvent
    public static void onTabletAppInit(ScreenEvent.Init.Post e) {
        var screen = e.getScreen();
        if (tabletHub == null || !closableByHubKey(screen)) {
            return;
        }
        // Init.Post fires again on resize or when returning to a screen; when the screen is
        // already on top of the stack, it is only a re-init and the stack stays as it is.
        int existing = tabletScreens.lastIndexOf(screen);
        if (existing == tabletScreens.size() - 1) {
            return;
        }
        if (existing >= 0) {
            // Returning to an earlier screen drops everything above it; e.g. in [hub, A, B], if A
            // inits again the stack becomes [hub, A], and because A is not the hub the server is
            // told the screen is on.
            tabletScreens.subList(existing + 1, tabletScreens.size()).clear();
            if (screen != tabletHub) {
                pressTablet(tabletHub, true);
            }
        } else {
            tabletScreens.add(screen);
        }
    }

    /** 앱 화면을 태블릿 프레임 안의 LCD에 투영해 그린다. */
    @SubscribeEvent
    public static void onTabletAppRender(ScreenEvent.Render.Pre e) {
        var screen = e.getScreen();
        if (!isTabletApp(screen)) {
            return;
        }
        // Canceling skips the normal full-window render; the app is drawn only through the
        // projection below.
        e.setCanceled(true);
        var g = e.getGuiGraphics();
        TabletViewport frame = TabletViewport.current();
        // Draw order is a fill over the whole window, then the frame, then the LCD background,
        // then the projected app on top.
        g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), 0x2605080F);
        TabletFrame.draw(g, frame.x(), frame.y(), frame.width(),
                frame.height(), 0.0F);
        g.m_280509_(frame.screenX(), frame.screenY(), frame.screenX() + frame.screenWidth(),
                frame.screenY() + frame.screenHeight(), 0xFF0C1019);
        frame.project(screen).render(screen, g, e.getMouseX(), e.getMouseY(), e.getPartialTick());
    }

    @SubscribeEvent
    public static void onTabletAppButton(ScreenEvent.MouseButtonPressed.Pre e) {
        var screen = e.getScreen();
        if (!isTabletApp(screen)) {
            return;
        }
        e.setCanceled(true);
        TabletViewport frame = TabletViewport.current();
        // 홈 버튼 반경 9 안의 좌클릭은 앱을 닫고 홈 화면으로 돌아간다.
        double dx = e.getMouseX() - frame.buttonX();
        double dy = e.getMouseY() - frame.buttonY();
        // Squared distance is compared with 81 = 9²; e.g. a left click 6 right and 6 below the
        // button gives 72 and goes home, while 7 and 7 gives 98 and does not.
        if (e.getButton() == 0 && dx * dx + dy * dy <= 81.0) {
            closeContainer(screen);
            tabletHub.showHomeFromApp();
            return;
        }
        TabletViewport.Projection lcd = frame.project(screen);
        // Clicks outside the LCD are swallowed; clicks inside are mapped into the app's own
        // coordinates before m_6375_.
        if (lcd.contains(e.getMouseX(), e.getMouseY())) {
            screen.m_6375_(lcd.mouseX(e.getMouseX()), lcd.mouseY(e.getMouseY()), e.getButton());
        }
    }

    @SubscribeEvent
    public static void onTabletAppRelease(ScreenEvent.MouseButtonReleased.Pre e) {
        var screen = e.getScreen();
        if (!isTabletApp(screen)) {
            return;
        }
        e.setCanceled(true);
        TabletViewport.Projection lcd = TabletViewport.current().project(screen);
        // Unlike presses and scrolls, releases are passed on without the contains check, so the
        // app still gets a release when the pointer is outside the LCD.
        screen.m_6348_(lcd.mouseX(e.getMouseX()), lcd.mouseY(e.getMouseY()), e.getButton());
    }

    @SubscribeEvent
    public static void onTabletAppDrag(ScreenEvent.MouseDragged.Pre e) {
        var screen = e.getScreen();
        if (!isTabletApp(screen)) {
            return;
        }
        e.setCanceled(true);
        TabletViewport.Projection lcd = TabletViewport.current().project(screen);
        // Drag deltas are divided by the projection scale; e.g. with scaleX 2, a 10-pixel window
        // drag becomes 5 in app units.
        screen.m_7979_(lcd.mouseX(e.getMouseX()), lcd.mouseY(e.getMouseY()),
                e.getMouseButton(), e.getDragX() / lcd.scaleX(), e.getDragY() / lcd.scaleY());
    }

    @SubscribeEvent
    public static void onTabletAppScroll(ScreenEvent.MouseScrolled.Pre e) {
        var screen = e.getScreen();
        if (!isTabletApp(screen)) {
            return;
        }
        e.setCanceled(true);
        TabletViewport.Projection lcd = TabletViewport.current().project(screen);
        if (lcd.contains(e.getMouseX(), e.getMouseY())) {
            screen.m_6050_(lcd.mouseX(e.getMouseX()), lcd.mouseY(e.getMouseY()),
                    e.getScrollDelta());
        }
    }

    /** 컨테이너 화면이면 서버 쪽 메뉴까지 닫는다. */
    private static void closeContainer(Screen screen) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Does nothing for non-container screens or when mc.f_91074_ is null.
        if (screen instanceof AbstractContainerScreen<?> && player != null) {
            player.m_6915_();
        }
    }

    /** 태블릿 세션 종료 — beginTablet의 짝. 접속 중이면 서버에 SetOpen(false)를 보낸다. */
    private static void endTablet(Minecraft mc) {
        // The packet is skipped when m_91403_ or mc.f_91073_ is null; the state is cleared either
        // way, so a call with no session only clears.
        if (tabletHub != null && mc.m_91403_() != null && mc.f_91073_ != null) {
            UtopiaNet.sendToServer(
                    new TabletPackets.SetOpen(false));
        }
        tabletHub = null;
        tabletLevel = null;
        tabletScreens.clear();
    }

    /** 태블릿 세션 중에는 손을 그리지 않는다. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent e) {
        if (tabletHub != null) {
            e.setCanceled(true);
        }
    }

    private static void closeByHubKey(Screen screen) {
        // Setting hubKeyScreen and disarming here means the same held press cannot close the
        // screen that comes next; the poll rearms only once it sees the key up.
        hubKeyScreen = screen;
        hubKeyArmed = false;
        Minecraft mc = Minecraft.m_91087_();
        // The hub closes itself; in a tablet session an app drops back to the hub instead of
        // closing everything; outside one, a container closes through closeContainer, and any
        // other screen is replaced by m_91152_(null).
        if (screen instanceof HubScreen hub) {
            hub.m_7379_();
        } else if (tabletHub != null) {
            // 태블릿 모드의 앱 화면 — 서버 컨테이너를 먼저 닫고 허브로 내린다.
            closeContainer(screen);
            tabletHub.lowerFromApp();
        } else if (screen instanceof AbstractContainerScreen<?>) {
            closeContainer(screen);
        } else {
            mc.m_91152_(null);
        }
    }

    /** 입력칸에 포커스가 있으면 허브 키를 글자 입력으로 둔다. */
    private static boolean typing(Screen screen) {
        // An EditBox counts only when m_93696_ holds; a UtopiaTextArea counts whenever it is the
        // m_7222_ element.
        return screen.m_7222_() instanceof EditBox box && box.m_93696_()
                || screen.m_7222_() instanceof UtopiaTextArea;
    }

    /** 우리 모드의 화면만 허브 키로 닫는다. */
    private static boolean closableByHubKey(Screen screen) {
        // Matching is a prefix test on the class name, so any screen class in
        // kr.zallenex.mod.client or its subpackages qualifies.
        if (screen == null || !screen.getClass().getName().startsWith("kr.zallenex.mod.client.")) {
            return false;
        }
        // 코드 검증 화면은 허브 키로 닫지 않는다.
        return !(screen instanceof VerifyScreen);
    }

    /** 허브 키 상태를 직접 읽어, 떼었다가 다시 누르면 현재 화면을 닫는다. */
    @SubscribeEvent
    public static void onHubKeyPoll(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        if (!closableByHubKey(screen)) {
            // Leaving our screens clears hubKeyScreen, so the next of our screens starts fresh.
            hubKeyScreen = null;
            return;
        }
        var key = UtopiaKeys.OPEN_HUB.getKey();
        if (key.m_84873_() < 0) {
            // 키가 지정되지 않았다.
            return;
        }
        long window = mc.m_91268_().m_85439_();
        boolean down;
        // Keyboard keys are read through InputConstants and mouse buttons straight from GLFW; any
        // other key type is not polled.
        switch (key.m_84868_()) {
            case KEYSYM -> down = InputConstants.m_84830_(window, key.m_84873_());
            case MOUSE -> down = GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
            default -> {
                return;
            }
        }
        // On the first tick for a new screen, it is armed only if the key is already up, so a key
        // still held from opening does not close it.
        if (screen != hubKeyScreen) {
            hubKeyScreen = screen;
            hubKeyArmed = !down;
            return;
        }
        // Closing needs an up tick and then a down tick on the same screen: hold, release (armed),
        // press closes, unless a text field is being typed in.
        if (!down) {
            hubKeyArmed = true;
        } else if (hubKeyArmed && !typing(screen)) {
            closeByHubKey(screen);
        }
    }
}
