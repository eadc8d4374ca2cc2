package kr.zallenex.mod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * 도움말 명령 — {@code /도움말}은 쓸 수 있는 명령을 한 줄씩 보여 주고, 줄을 누르면 그 명령이 채팅창에 채워진다.
 * <p>목록은 디스패처의 실제 트리에서 그려지고, 설명은 lang의 {@code utopia.help.<명령>} 키다.
 * 권한이 안 맞는 명령은 목록에서 빠진다.</p>
 */
public final class HelpCommand {
  private HelpCommand() {}

  static LiteralArgumentBuilder<CommandSourceStack> node() {
    return Commands.m_82127_("도움말").executes(ctx -> {
      var source = ctx.getSource();
      Msg.info(source, "utopia.help.header");
      int shown = 0;
      // Lines follow the order of UtopiaCommands.roots().
      for (String root : UtopiaCommands.roots()) {
        // 트리에 실재하고, 이 발행자가 쓸 수 있는 것만 적는다.
        CommandNode<CommandSourceStack> node =
            source.m_81377_().m_129892_().m_82094_().getRoot().getChild(root);
        // Roots that are not registered, or whose requirement this source fails, are skipped.
        if (node == null || !node.canUse(source)) continue;
        String command = "/" + root + " ";     // 클릭하면 채팅창에 명령을 채운다
        var line = Component.m_237113_("  /" + root).m_130940_(ChatFormatting.GOLD)
            .m_7220_(Component.m_237113_(" - ").m_130940_(ChatFormatting.DARK_GRAY))
            .m_7220_(Component.m_237115_("utopia.help." + root).m_130940_(ChatFormatting.WHITE))
            .m_130938_(s -> s
                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                    Component.m_237115_("utopia.help.click"))));
        source.m_288197_(() -> line, false);
        shown++;
      }
      // Returns the number of lines shown. This is 0 when nothing is usable, though the header was
      // still sent.
      return shown;
    });
  }
}
