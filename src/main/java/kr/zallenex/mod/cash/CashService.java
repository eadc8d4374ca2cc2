/*
 * Takes every CashItem and ChequeItem stack out of two of the player's inventory lists on the
 * calling thread. It then prices and credits those stacks in a task on the database executor. Back
 * on the server thread it refreshes the balance and notifies the player. The slots are cleared
 * before the database work runs, so stacks that fail to credit are not put back; they are only
 * audited and logged.
 */
package kr.zallenex.mod.cash;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.cash.Cash;
import kr.zallenex.core.cash.CashResult;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.item.CashItem;
import kr.zallenex.mod.item.ChequeItem;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** 인벤토리에 남은 캐시/수표를 플레이어 잔액으로 회수하는 서비스. */
public final class CashService {

	private CashService() {
	}

	/** 캐시/수표를 인벤토리에서 걷어 DB에 적립하고, 적립액이 있을 때만 잔액 갱신과 알림을 보낸다. */
	public static void recall(ServerPlayer player) {
		// Holds the removed stacks so the database task can still price them after their slots
		// have been blanked.
		List<ItemStack> taken = new ArrayList<>();
		for (List<ItemStack> list : List.of(player.m_150109_().f_35974_, player.m_150109_().f_35976_)) {
			for (int i = 0; i < list.size(); i++) {
				ItemStack stack = list.get(i);
				if (stack.m_41720_() instanceof CashItem || stack.m_41720_() instanceof ChequeItem) {
					taken.add(stack.m_41777_());
					// Overwriting the slot in place, instead of removing it, keeps the list size
					// and indices fixed while the loop walks it.
					list.set(i, ItemStack.f_41583_);
				}
			}
		}
		// When nothing was taken, no inventory change is flagged, no database task is submitted
		// and no notification is sent.
		if (taken.isEmpty()) {
			return;
		}
		player.m_150109_().m_6596_();

		UtopiaServer u = UtopiaServer.get();
		// One timestamp, taken here, is shared by every deposit, cheque redemption and audit
		// record of this recall.
		long now = System.currentTimeMillis();
		String name = player.m_36316_().getName();
		u.db().submit(c -> {
			long credited = 0;
			for (ItemStack stack : taken) {
				final long amount;
				final CashResult result;
				if (stack.m_41720_() instanceof CashItem cash) {
					// The deposit is cash.value multiplied by the stack's m_41613_ value, made as
					// a single call; for example, 100 and 5 give one deposit of 500.
					amount = cash.value * stack.m_41613_();
					result = Cash.deposit(c, player.m_20148_(), amount, now);
				} else {
					// A cheque without tag data still goes to redeemCheque, and the result it
					// returns decides whether it is credited or confiscated.
					String id = stack.m_41782_() ? stack.m_41783_().m_128461_("ChequeId") : "";
					Cash.Redeem redeem = Cash.redeemCheque(c, player.m_20148_(), id, now);
					result = redeem.result();
					amount = redeem.amount();
				}
				if (result == CashResult.OK) {
					credited += amount;
				} else {
					// 적립되지 않은 화폐는 돌려주지 않고 감사 기록만 남긴다.
					AuditLog.record(c, now, player.m_20148_(), name, "cash.confiscated", null, result + " " + stack);
					Utopia.LOG.warn("[Utopia] 옛 화폐 압수({}): {} {}", result, name, stack);
				}
			}
			// Only a positive total writes the recall audit entry; the total returned here drives
			// the follow-up step.
			if (credited > 0) {
				AuditLog.record(c, now, player.m_20148_(), name, "cash.recalled", null,
						String.valueOf(credited));
			}
			return credited;
		}).thenAcceptAsync(credited -> {
			// This runs with u.server() as the executor, so the refresh and the notification
			// happen on the server thread; a zero total stays silent.
			if (credited > 0) {
				EconomyEvents.refresh(player.m_20148_());
				NotificationService.notify(player.m_20148_(), "cash.recalled", List.of(String.valueOf(credited)));
			}
		}, u.server());
	}
}
