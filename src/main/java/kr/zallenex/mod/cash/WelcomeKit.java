/*
 * Builds a book ItemStack whose tag carries a title, an author and the fixed guide pages in PAGES,
 * in array order.
 */
package kr.zallenex.mod.cash;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** 서버 안내서 책을 만든다. */
public final class WelcomeKit {

	private WelcomeKit() {
	}

	/**
	 * Each array entry becomes one page; the § sequences are Minecraft formatting codes inside the
	 * text, and \n breaks lines on the page.
	 */
	private static final String[] PAGES = {
			"§6§lUtopia에 오신 것을\n환영합니다!§r\n\n"
					+ "§lH§r  허브 (모든 기능)\n"
					+ "§lZ§r  내 정보 (누르고 있기)\n"
					+ "§lN§r  알림\n"
					+ "§lK§r  땅 경계 보기\n\n"
					+ "인벤토리 옆 §6U§r 버튼으로도\n허브를 열 수 있어요.",

			"§l돈 벌기§r\n\n"
					+ "· 허브 → 시장(M)에서\n  광물·작물을 팔기\n"
					+ "· 허브 → 의뢰(Q)\n  서버 납품 의뢰\n"
					+ "· 다른 사람과 거래·송금\n\n"
					+ "§7Create로 공장을 지으면\n더 많이 벌 수 있어요.",

			"§l내 땅 갖기§r\n\n"
					+ "§6첫 땅 1개는 무료!§r\n"
					+ "허브 → 부동산(L)에서\n지금 서 있는 곳을 사세요.\n"
					+ "서 있는 높이의 위·아래\n10칸이 내 땅이 돼요.\n\n"
					+ "내 땅은 다른 사람이\n부수거나 열 수 없어요.",

			"§l더 알아보기§r\n\n"
					+ "· /도움말 — 명령어 목록\n"
					+ "· 허브 → 도움말(?)\n  단축키 안내\n"
					+ "· 친구 초대: 허브 → 초대(I)\n\n"
					+ "모르는 건 관리자에게\n물어보세요. 즐거운 시간!",
	};

	public static ItemStack book() {
		ItemStack book = new ItemStack(Items.f_42615_);
		book.m_41784_().m_128359_("title", "Utopia 안내서");
		book.m_41784_().m_128359_("author", "Utopia");
		ListTag pages = new ListTag();
		for (String page : PAGES) {
			// Each page is wrapped as a literal text component and stored in a StringTag as that
			// component's serialized string form.
			pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(page))));
		}
		book.m_41784_().m_128365_("pages", pages);
		return book;
	}
}
