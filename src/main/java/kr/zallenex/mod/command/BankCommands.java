package kr.zallenex.mod.command;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.escapeIfRequired;
import static com.mojang.brigadier.arguments.StringArgumentType.string;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import kr.zallenex.core.bank.TermDeposits;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.bank.BankActions;
import kr.zallenex.mod.bank.BankTimeText;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.net.BankPackets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * 은행·대출 명령 — 요청은 전부 {@link BankActions#request}로 보내고, 결과를 채팅으로 알린다.
 *
 * <pre>
 *   /은행                      GUI 열기
 *   /은행 입금 &lt;금액&gt;           입금
 *   /은행 예금 &lt;기간&gt; &lt;금액&gt;    정기예금 입금
 *   /대출, /대출 현황            대출 현황
 *   /대출 신청 &lt;금액&gt;           현재 위치한 청크를 담보로 대출
 *   /대출 상환 &lt;금액&gt; [대출번호]  상환
 * </pre>
 */
final class BankCommands {
  /** 금액 인수 이름. */
  private static final String AMOUNT = "금액";

  private BankCommands() {}

  /**
   * The bare command opens the GUI only after the same allowed() check that every other bank
   * action goes through.
   */
  static LiteralArgumentBuilder<CommandSourceStack> bank() {
    return Commands.m_82127_("은행")
        .executes(ctx -> {
          var player = allowed(ctx); if (player == null) return 0;
          BankActions.open(player);
          return 1;
        })
        .then(amount("입금", BankPackets.Op.DEPOSIT))
        .then(Commands.m_82127_("예금")
            .then(Commands.m_82129_("기간", string()).suggests((ctx, b) -> {
              // Suggestions come from the same labels that the executor matches, so a suggested
              // word resolves as long as the term policy has not changed in between. Korean labels
              // are suggested quoted, the only way a command reads them.
              for (var t : BankActions.termPolicy().terms())
                b.suggest(escapeIfRequired(TermDeposits.label(t.minutes())));
              return b.buildFuture();
            }).then(Commands.m_82129_(AMOUNT, LongArgumentType.longArg(1))
                .executes(ctx -> {
                  // 기간 이름 → 정책 색인. 모르는 이름은 거절한다.
                  var want = getString(ctx, "기간");
                  // The index sent is the term's position in this freshly read policy list. A
                  // label that matches no term is answered with term_invalid_term and nothing is
                  // sent.
                  var terms = BankActions.termPolicy().terms();
                  for (int i = 0; i < terms.size(); i++)
                    if (TermDeposits.label(terms.get(i).minutes()).equals(want))
                      return execute(ctx, BankPackets.Op.DEPOSIT, i);
                  Msg.error(ctx.getSource(), "utopia.bank.result.term_invalid_term");
                  return 0;
                }))));
  }

  static LiteralArgumentBuilder<CommandSourceStack> loan() {
    return Commands.m_82127_("대출")
        .executes(ctx -> execute(ctx, BankPackets.Op.REFRESH))
        .then(Commands.m_82127_("현황").executes(ctx -> execute(ctx, BankPackets.Op.REFRESH)))
        .then(amount("신청", BankPackets.Op.BORROW))
        .then(Commands.m_82127_("상환")
            .then(Commands.m_82129_(AMOUNT, LongArgumentType.longArg(1))
                .executes(ctx -> execute(ctx, BankPackets.Op.REPAY))
                .then(Commands.m_82129_("대출번호", LongArgumentType.longArg(1))
                    .executes(ctx -> execute(ctx, BankPackets.Op.REPAY)))));
  }

  private static LiteralArgumentBuilder<CommandSourceStack> amount(String name, BankPackets.Op op) {
    return Commands.m_82127_(name)
        .then(Commands.m_82129_(AMOUNT, LongArgumentType.longArg(1))
            .executes(ctx -> execute(ctx, op)));
  }

  /** 기간 색인 0으로 실행한다. */
  private static int execute(CommandContext<CommandSourceStack> ctx, BankPackets.Op op) {
    return execute(ctx, op, 0);
  }

  /** 액션을 은행에 요청하고, 결과를 서버 스레드에서 알린다. */
  private static int execute(CommandContext<CommandSourceStack> ctx, BankPackets.Op op, int term) {
    var player = allowed(ctx); if (player == null) return 0;
    // REFRESH routes have no amount argument, and reading it would throw, so the amount is fixed
    // at 0.
    long amount = op == BankPackets.Op.REFRESH ? 0 : LongArgumentType.getLong(ctx, AMOUNT);
    List<Long> collateral = List.of();
    if (op == BankPackets.Op.BORROW) {
      // 담보 = 지금 서 있는 청크. 그 자리에 클레임이 없으면 신청할 수 없다.
      var here = LandCache.at(player.m_9236_(), player.m_20183_());
      if (here.isEmpty()) {
        Msg.error(ctx.getSource(), "utopia.bank.command.no_parcel_here");
        return 0;
      }
      // The collateral list holds exactly one parcel id: the one found at the player's position.
      collateral = List.of(here.get().id());
    }
    var source = ctx.getSource();
    // 대출번호는 선택 인수다 — 생략하면 0.
    long loanId = 0;
    // When the optional loan number was omitted, getLong throws IllegalArgumentException and
    // loanId stays 0.
    if (op == BankPackets.Op.REPAY)
      try { loanId = LongArgumentType.getLong(ctx, "대출번호"); }
      catch (IllegalArgumentException ignored) {}
    // The command returns 1 as soon as the request is queued. Passing the server as executor runs
    // the callback on the server thread.
    BankActions.request(player, new BankPackets.Action(op, amount, collateral, loanId, null, term))
        .whenCompleteAsync((data, error) -> {
          if (error != null) {
            // 오류도 서버 스레드에서 출력한다.
            Utopia.LOG.error("[Utopia] 은행 명령 실패", error);
            Msg.error(source, "utopia.bank.result.error");
            return;
          }
          // When this check holds, the wallet is not synced and no feedback is sent.
          if (player.m_9232_()) return;
          BankActions.syncWallet(player, data);
          // 현황 보기는 피드백이 곧 현황이다.
          if (op == BankPackets.Op.REFRESH) showLoan(source, data);
          else if (data.resultKey().endsWith("_ok")) Msg.ok(source, data.resultKey());
          else Msg.error(source, data.resultKey());
        }, player.m_20194_());
    return 1;
  }

  /** 대출 현황을 대출마다 한 줄씩 출력한다. */
  private static void showLoan(CommandSourceStack source, BankPackets.Data data) {
    // With no loans this line comes first, and the limits line below is still printed.
    if (data.loans().isEmpty())
      Msg.info(source, "utopia.bank.command.no_loan",
          MoneyText.grouped(data.maxLoan()));
    for (var loan : data.loans()) {
      // Only the first parcel is shown, along with the collateral count.
      String where = loan.collateral().isEmpty() ? "-"
          : BankActions.parcelText(loan.collateral().get(0), loan.collateral().size());
      Msg.info(source, "utopia.bank.command.loan_n", String.valueOf(loan.id()),
          MoneyText.grouped(loan.balance()), where,
          BankTimeText.deadline(loan.dueTick(), data.worldTick()),
          BankTimeText.deadline(loan.foreclosureTick(), data.worldTick()));
    }
    // 한계는 목록 끝에 출력한다.
    Msg.info(source, "utopia.bank.command.loan_limits",
        String.valueOf(data.loans().size()), String.valueOf(data.maxLoans()),
        String.valueOf(data.maxChunksPerLoan()));
  }

  /**
   * Returns null for sources without a player and for players refused by BankActions. The error is
   * already sent, so callers just return 0.
   */
  private static ServerPlayer allowed(CommandContext<CommandSourceStack> ctx) {
    var player = ctx.getSource().m_230896_();
    if (player == null || !BankActions.allowed(player)) {
      Msg.error(ctx.getSource(), "utopia.bank.result.unavailable");
      return null;
    }
    return player;
  }
}
