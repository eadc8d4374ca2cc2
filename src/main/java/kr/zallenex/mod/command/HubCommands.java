/*
 * Opens a hub app on the player's client by sending an `OpenHubPacket` that carries the app id.
 * `/허브` sends `HOME` and `/단축키` sends `HELP`. The server does nothing else, and any non-player
 * source gets an error.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import kr.zallenex.mod.net.OpenHubPacket;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * 허브 명령 — 플레이어의 클라이언트에 허브 화면을 열라는 패킷을 보낸다.
 */
public final class HubCommands {
  private HubCommands() {}

  static LiteralArgumentBuilder<CommandSourceStack> hub() {
    return Commands.m_82127_("허브").executes(ctx -> open(ctx, OpenHubPacket.HOME));
  }

  /** 허브의 'help' 앱을 연다. */
  static LiteralArgumentBuilder<CommandSourceStack> shortcuts() {
    return Commands.m_82127_("단축키").executes(ctx -> open(ctx, OpenHubPacket.HELP));
  }

  private static int open(CommandContext<CommandSourceStack> ctx, String appId) {
    ServerPlayer player = ctx.getSource().m_230896_();
    if (player == null) {
      Msg.error(ctx.getSource(), "utopia.error.player_only");
      return 0;
    }
    // Returns 1 once the packet is sent; whether the client actually opens the screen is not
    // reported back.
    UtopiaNet.sendTo(player, new OpenHubPacket(appId));
    return 1;
  }
}
