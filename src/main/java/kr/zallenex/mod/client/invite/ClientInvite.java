/*
 * Static client hooks that open the verification screen or report a verification result to
 * whatever screen is showing.
 */
package kr.zallenex.mod.client.invite;

import kr.zallenex.mod.client.notify.UtopiaToast;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Client-side entry points for invite verification. */
public final class ClientInvite {
    private ClientInvite() {}

    /** Opens the verification screen. */
    public static void openVerify(int seconds, int attemptsLeft) {
        Minecraft.m_91087_().m_91152_(new VerifyScreen(seconds, attemptsLeft));
    }

    /** Shows the outcome of a verification attempt. */
    public static void verifyResult(boolean ok, String key) {
        Minecraft mc = Minecraft.m_91087_();
        // Success closes any open screen and shows a welcome toast with key as its body; a failure
        // reaches the player only if a VerifyScreen is still open, otherwise it is dropped.
        if (ok) {
            mc.m_91152_(null);
            mc.m_91300_().m_94922_(new UtopiaToast(
                    Component.m_237115_("utopia.invite.welcome.title"), Component.m_237115_(key),
                    new ItemStack(Items.f_42656_)));
        } else if (mc.f_91080_ instanceof VerifyScreen v) {
            v.showError(Component.m_237115_(key));
        }
    }
}
