package kr.zallenex.mod.client.hub;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * 허브 앱 한 줄의 등록 정보.
 * 새 앱은 HubAppRegistration 에 한 줄 추가해 붙인다.
 *
 * @param id        고유 ID (같은 id 로 다시 등록하면 교체된다)
 * @param titleKey  타일/창 제목의 번역 키
 * @param icon      슬롯에 띄울 아이템 (지연 생성)
 * @param shortcut  허브의 단축 글자
 * @param adminOnly 관리자 권한자에게만 노출
 * @param open      parent 를 뒤로가기 목적지로 받아 앱 화면을 만든다
 */
public record HubApp(String id, String titleKey, Supplier<ItemStack> icon, char shortcut,
        boolean adminOnly, Function<Screen, Screen> open) {
}
