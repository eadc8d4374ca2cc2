/*
 * Serves the wallet screen. The client sends a Request with a history filter and page number. The
 * server reads the balance, a seven-day flow summary and one page of ledger rows in a single
 * database task. Back on the server thread it resolves counterparty names and returns everything
 * as one Data packet. Data echoes the filter and page so the client renders the page it asked for,
 * and hasNext tells it whether another page follows.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.HistoryFilter;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 지갑 화면: 잔액·최근 7일 흐름·페이징된 내역을 한 번에 보낸다. */
public final class WalletPackets {

	public static final int PAGE_SIZE = 8;
	/**
	 * Upper bound that decode applies to the client-sent page size.
	 */
	public static final int MAX_PAGE_SIZE = 20;

	private WalletPackets() {
	}

	public record Request(HistoryFilter filter, int page, int size) {

		public void encode(FriendlyByteBuf buf) {
			buf.m_130068_(filter);
			buf.m_130130_(page);
			buf.m_130130_(size);
		}

		public static Request decode(FriendlyByteBuf buf) {
			// Clamps client-sent values: a negative page becomes 0 and size is forced into
			// 1..MAX_PAGE_SIZE, e.g. 0 becomes 1 and 50 becomes 20.
			return new Request(buf.m_130066_(HistoryFilter.class), Math.max(0, buf.m_130242_()),
					Math.max(1, Math.min(MAX_PAGE_SIZE, buf.m_130242_())));
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			ServerPlayer player = ctx.get().getSender();
			ctx.get().setPacketHandled(true);
			if (player == null) {
				return;
			}
			UtopiaServer u = UtopiaServer.get();
			UUID me = player.m_20148_();
			// now and weekStart are fixed before the database task is queued, so every query in it
			// uses the same moments.
			long now = System.currentTimeMillis();
			long weekStart = WorldClock.cutoff(u.server(), 7);
			u.db().submit(c -> {
				long acc = Accounts.playerAccount(c, me, now);
				var week = Ledger.summary(c, acc, weekStart);
				// 한 줄 더 조회해 다음 페이지 존재 여부를 판단한다.
				var rows = Ledger.historyRange(c, acc, filter, page * size, size + 1);
				return new Object[]{Accounts.balance(c, acc), week, rows};
			}).thenAcceptAsync(r -> {
				@SuppressWarnings("unchecked")
				var rows = (java.util.List<kr.zallenex.core.money.LedgerEntry>) r[2];
				var week = (kr.zallenex.core.money.FlowSummary) r[1];
				// Nine rows back for size 8 means hasNext is true, and only the first eight are
				// sent.
				boolean hasNext = rows.size() > size;
				List<Row> out = new ArrayList<>();
				for (var e : rows.subList(0, Math.min(size, rows.size()))) {
					// Rows without a counterparty get an empty name; a counterparty missing from
					// the player directory shows "?".
					String name = e.counterparty() == null ? ""
							: u.players().byUuid(e.counterparty()).map(PlayerInfo::name).orElse("?");
					out.add(new Row(e.at(), e.incoming(), e.counterparty(), name,
							e.amount(), e.reason(), e.memo()));
				}
				UtopiaNet.sendTo(player, new Data((long) r[0], week.in(), week.out(),
						filter, page, hasNext, out));
			}, u.server());
		}
	}

	/** 내역의 한 줄 — 상대가 없으면 counterparty는 null, name은 빈 문자열이고 memo는 없을 수 있다. */
	public record Row(long at, boolean incoming, UUID counterparty, String name,
					  long amount, String reason, String memo) {

		/**
		 * Counterparty and memo are written with a presence marker so either may be null; field
		 * order and limits must match read.
		 */
		void write(FriendlyByteBuf buf) {
			buf.writeLong(at);
			buf.writeBoolean(incoming);
			buf.m_236821_(counterparty, (bb, id) -> bb.m_130077_(id));
			buf.m_130072_(name, 32);
			buf.writeLong(amount);
			buf.m_130072_(reason, 32);
			buf.m_236821_(memo, (bb, s) -> bb.m_130072_(s, 64));
		}

		static Row read(FriendlyByteBuf buf) {
			return new Row(buf.readLong(), buf.readBoolean(),
					buf.m_236868_(bb -> bb.m_130259_()), buf.m_130136_(32), buf.readLong(),
					buf.m_130136_(32), buf.m_236868_(bb -> bb.m_130136_(64)));
		}
	}

	public record Data(long balance, long in7d, long out7d, HistoryFilter filter,
					   int page, boolean hasNext, List<Row> rows) {

		public void encode(FriendlyByteBuf buf) {
			buf.writeLong(balance);
			buf.writeLong(in7d);
			buf.writeLong(out7d);
			// filter and page echo the request values after its decode clamped them.
			buf.m_130068_(filter);
			buf.m_130130_(page);
			buf.writeBoolean(hasNext);
			buf.m_236828_(rows, (b, row) -> row.write(b));
		}

		public static Data decode(FriendlyByteBuf buf) {
			return new Data(buf.readLong(), buf.readLong(), buf.readLong(),
					buf.m_130066_(HistoryFilter.class), buf.m_130242_(), buf.readBoolean(),
					buf.m_236845_(Row::read));
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
			ctx.get().setPacketHandled(true);
		}
	}
}
