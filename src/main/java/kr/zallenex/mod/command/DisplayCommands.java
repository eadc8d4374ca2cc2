/*
 * Registers the admin display commands: holograms, titles and action-bar text sent to all online
 * players, and scheduled restarts. Hologram commands build a new record from the player's position
 * or from a copy in the cached list. `save` then writes it to the database together with an audit
 * entry on the database executor. Afterwards it reloads the cache and replies on the server
 * executor. Each executor returns 1 as soon as the work is queued, so a success reply arrives
 * later and only once the database task has completed. Title, action-bar and restart commands act
 * at once and log through `audit`.
 */
package kr.zallenex.mod.command;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.function.Function;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.display.Holograms;
import kr.zallenex.mod.display.HologramService;
import kr.zallenex.mod.display.TitleService;
import kr.zallenex.mod.server.RestartService;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * 디스플레이 관리 명령 — 홀로그램 · 전원 타이틀/액션바 · 재시작.
 *
 * <pre>
 *   /홀로그램 목록|생성|추가|수정|줄삭제|이동|삭제
 *        글의 |는 줄바꿈이다(명령에 줄바꿈을 못 담으므로).
 *   /타이틀 &lt;글&gt;   /액션바 &lt;글&gt;   온라인 플레이어에게 보낸다.
 *   /재시작 [초(5~3600)] [사유]
 *   /재시작 취소
 * </pre>
 */
public final class DisplayCommands {
  private DisplayCommands() {}

  /**
   * Suggestions come from the cached hologram list, not the database. Names are escaped when
   * needed because `string()` only reads such names inside quotes.
   */
  private static RequiredArgumentBuilder<CommandSourceStack, String> name() {
    return Commands.m_82129_("이름", StringArgumentType.string())
        .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
            HologramService.cached().stream().map(Holograms.Hologram::name).map(StringArgumentType::escapeIfRequired).toList(), b));
  }

  static LiteralArgumentBuilder<CommandSourceStack> hologram() {
    return Commands.m_82127_("홀로그램")
        .then(Commands.m_82127_("목록").executes(ctx -> {
          // Lists from the cache, so it shows whatever the last `HologramService.reload()` loaded.
          var list = HologramService.cached();
          Msg.ok(ctx.getSource(), "utopia.holo.list", list.size());
          for (var h : list)
            Msg.info(ctx.getSource(), "utopia.holo.row", h.name(), h.dim(),
                Math.round(h.x()), Math.round(h.y()), Math.round(h.z()),
                String.join(" / ", h.lines()));
          return 1;
        }))
        .then(Commands.m_82127_("생성")
            .then(Commands.m_82129_("이름", StringArgumentType.string())
                .then(Commands.m_82129_("글", StringArgumentType.greedyString()).executes(ctx -> {
                  // Null when the source is not a player, such as the console; creating needs a
                  // position, so that case is refused along with invalid names.
                  var p = ctx.getSource().m_230896_();
                  String n = getString(ctx, "이름");
                  if (p == null || !Holograms.validName(n)) {
                    Msg.error(ctx.getSource(), "utopia.holo.bad"); return 0;
                  }
                  // Position is the player's x and z, with y raised by 0.5. Text is split on '|'
                  // with limit -1, so trailing empty lines are kept: "a||" gives three lines "a",
                  // "", "".
                  var h = new Holograms.Hologram(n, p.m_9236_().m_46472_().m_135782_().toString(),
                      p.m_20185_(), p.m_20188_() + 0.5, p.m_20189_(),
                      List.of(getString(ctx, "글").split("\\|", -1)));
                  return save(ctx, h, "create");
                }))))
        .then(Commands.m_82127_("추가")
            .then(name().then(Commands.m_82129_("글", StringArgumentType.greedyString())
                .executes(ctx -> edit(ctx, h -> new Holograms.Hologram(h.name(), h.dim(),
                    h.x(), h.y(), h.z(),
                    Holograms.setLine(h.lines(), h.lines().size() + 1,
                        getString(ctx, "글"))))))))
        .then(Commands.m_82127_("수정")
            .then(name().then(Commands.m_82129_("줄",
                    IntegerArgumentType.integer(1, 50))
                .then(Commands.m_82129_("글", StringArgumentType.greedyString())
                    .executes(ctx -> edit(ctx, h -> new Holograms.Hologram(h.name(), h.dim(),
                        h.x(), h.y(), h.z(),
                        Holograms.setLine(h.lines(), getInteger(ctx, "줄"),
                            getString(ctx, "글")))))))))
        .then(Commands.m_82127_("줄삭제")
            .then(name().then(Commands.m_82129_("줄",
                    IntegerArgumentType.integer(1, 50))
                .executes(ctx -> edit(ctx, h -> new Holograms.Hologram(h.name(), h.dim(),
                    h.x(), h.y(), h.z(),
                    Holograms.removeLine(h.lines(), getInteger(ctx, "줄"))))))))
        .then(Commands.m_82127_("이동")
            .then(name().executes(ctx -> {
              // The new position comes from the player, so only a player source can move a
              // hologram; the lines are kept unchanged.
              var p = ctx.getSource().m_230896_();
              if (p == null) return 0;     // 플레이어만 쓸 수 있다
              return edit(ctx, h -> new Holograms.Hologram(h.name(),
                  p.m_9236_().m_46472_().m_135782_().toString(),
                  p.m_20185_(), p.m_20188_() + 0.5, p.m_20189_(), h.lines()));
            })))
        .then(Commands.m_82127_("삭제")
            .then(name().executes(ctx -> {
              String n = getString(ctx, "이름");
              var src = ctx.getSource();
              UtopiaServer game = UtopiaServer.get();
              // Deletion and its audit entry run in one database task. The audit is written only
              // when a row was actually deleted.
              game.db().submit(conn -> {
                boolean ok = Holograms.delete(conn, n);
                if (ok) AuditLog.record(conn, System.currentTimeMillis(), null,
                    src.m_81368_(), "admin.hologram", n, "delete");
                return ok;
              }).thenAcceptAsync(ok -> {
                // The cache reloads on the server executor whether or not anything was deleted;
                // the reply then depends on `ok`.
                HologramService.reload();
                if (ok) Msg.ok(src, "utopia.holo.deleted", n);
                else Msg.error(src, "utopia.holo.none", n);
              }, game.server());
              return 1;
            })));
  }

  /**
   * Shared by create and edit; `what` ("create" or "edit") starts the audit detail. Example:
   * creating "a" at x 10.4, y 64.6, z -3.5 with lines "x|y" logs "create <dim> 10,65,-3 x|y",
   * because `Math.round(-3.5)` is -3.
   */
  private static int save(CommandContext<CommandSourceStack> ctx, Holograms.Hologram h, String what) {
    var src = ctx.getSource();
    UtopiaServer game = UtopiaServer.get();
    game.db().submit(conn -> {
      // The put and the audit entry share one task and one connection, so they run back to back
      // off the server thread.
      Holograms.put(conn, h);
      AuditLog.record(conn, System.currentTimeMillis(), null, src.m_81368_(), "admin.hologram",
          h.name(), what + " " + h.dim() + " " + Math.round(h.x()) + "," + Math.round(h.y())
              + "," + Math.round(h.z()) + " " + String.join("|", h.lines()));
      return null;
    }).thenAcceptAsync(x -> {
      // Reload before replying, so the next suggestion or list already sees the saved hologram.
      HologramService.reload();
      Msg.ok(src, "utopia.holo.saved", h.name(), h.lines().size());
    }, game.server());
    return 1;
  }

  /** 기존 홀로그램 편집 — 캐시에서 찾아 바꾼 뒤 저장한다. 없는 이름이면 거절한다. */
  private static int edit(CommandContext<CommandSourceStack> ctx,
      Function<Holograms.Hologram, Holograms.Hologram> change) {
    // The lookup is by exact name against the cache, taking the first match. A hologram added to
    // the database but not yet reloaded counts as missing here.
    String n = getString(ctx, "이름");
    var existing = HologramService.cached().stream()
        .filter(h -> h.name().equals(n)).findFirst();
    if (existing.isEmpty()) {
      Msg.error(ctx.getSource(), "utopia.holo.none", n); return 0;
    }
    // `change` builds a whole new `Hologram` from the existing one; `save` overwrites by name.
    return save(ctx, change.apply(existing.get()), "edit");
  }

  static LiteralArgumentBuilder<CommandSourceStack> title() {
    return Commands.m_82127_("타이틀")
        .then(Commands.m_82129_("글", StringArgumentType.greedyString()).executes(ctx -> {
          // `n` is the number of players the text was sent to, reported back in the reply.
          int n = TitleService.titleAll(ctx.getSource().m_81377_(),
              getString(ctx, "글"));
          audit(ctx, "admin.title", getString(ctx, "글"));
          Msg.ok(ctx.getSource(), "utopia.display.sent", n);
          return 1;
        }));
  }

  static LiteralArgumentBuilder<CommandSourceStack> restart() {
    return Commands.m_82127_("재시작")
        .executes(ctx -> restart(ctx, 0, ""))
        .then(Commands.m_82127_("취소").executes(ctx -> {
          boolean ok = RestartService.cancel(ctx.getSource().m_81377_(),
              ctx.getSource().m_81368_());
          if (ok) Msg.ok(ctx.getSource(), "utopia.restart.cancelled");
          else Msg.error(ctx.getSource(), "utopia.restart.none");
          // Returns 0 when no restart was pending, so callers can see the cancel did nothing.
          return ok ? 1 : 0;
        }))
        .then(Commands.m_82129_("초", IntegerArgumentType.integer(5, 3600))
            .executes(ctx -> restart(ctx, getInteger(ctx, "초"), ""))
            .then(Commands.m_82129_("사유", StringArgumentType.greedyString())
                .executes(ctx -> restart(ctx, getInteger(ctx, "초"), getString(ctx, "사유")))));
  }

  private static int restart(CommandContext<CommandSourceStack> ctx, int seconds, String reason) {
    var server = ctx.getSource().m_81377_();
    // Runs only on a dedicated server; other servers get an error and nothing is scheduled.
    if (!server.m_6982_()) {            // 전용 서버에서만 재시작한다
      Msg.error(ctx.getSource(), "utopia.restart.not_dedicated");
      return 0;
    }
    RestartService.start(server, seconds, reason, ctx.getSource().m_81368_());
    Msg.ok(ctx.getSource(), "utopia.restart.started", RestartService.secondsLeft());
    return 1;
  }

  static LiteralArgumentBuilder<CommandSourceStack> actionBar() {
    return Commands.m_82127_("액션바")
        .then(Commands.m_82129_("글", StringArgumentType.greedyString()).executes(ctx -> {
          int n = TitleService.actionBarAll(ctx.getSource().m_81377_(),
              getString(ctx, "글"));
          audit(ctx, "admin.actionbar", getString(ctx, "글"));
          Msg.ok(ctx.getSource(), "utopia.display.sent", n);
          return 1;
        }));
  }

  /**
   * Fire-and-forget: the submitted future is not awaited and the target field is null. A failed
   * write gives no reply, and the title or action bar has already been sent.
   */
  private static void audit(CommandContext<CommandSourceStack> ctx, String action, String text) {
    String who = ctx.getSource().m_81368_();
    UtopiaServer.get().db().submit(conn -> {
      AuditLog.record(conn, System.currentTimeMillis(), null, who, action, null, text);
      return null;
    });
  }
}
