/*
 * Builds the client-only Forge config spec once, in the static initializer. One Builder is filled
 * by the Client constructor and then frozen into CLIENT_SPEC, so the value handles in CLIENT and
 * the spec describe the same entries.
 */
package kr.zallenex.mod.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** 클라이언트 전용 설정. 플레이어 취향만 다룬다. */
public final class UtopiaClientConfig {

    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final Client CLIENT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        CLIENT = new Client(b);
        // build() runs only after the Client constructor has made every define call on the
        // builder, which is why CLIENT is assigned first.
        CLIENT_SPEC = b.build();
    }

    private UtopiaClientConfig() {
    }

    public static final class Client {
        public final ForgeConfigSpec.BooleanValue tabShowsRanking;
        /** 허브 즐겨찾기에 고정한 앱 id 목록. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> favoriteApps;
        /** 파티원 HUD(머리·이름·체력) 표시 여부. */
        public final ForgeConfigSpec.BooleanValue partyHudEnabled;
        /** HUD 시작 좌표 — 화면(GUI 픽셀) 왼쪽 위 기준. */
        public final ForgeConfigSpec.IntValue partyHudX;
        public final ForgeConfigSpec.IntValue partyHudY;

        Client(ForgeConfigSpec.Builder b) {
            // Each push/pop pair opens and closes a section: tabShowsRanking and favoriteApps go
            // under ui, and the HUD keys go under partyHud. Dropping a pop would nest the next
            // section inside the previous one.
            b.push("ui");
            tabShowsRanking = b
                    .comment("Tab(플레이어 목록) 키를 누르면 기본 목록 대신 부자 순위를 보여 준다 (Utopia 서버에서만)")
                    .define("tabShowsRanking", true);
            favoriteApps = b
                    .comment("허브 즐겨찾기 앱 (앱 아이콘을 우클릭해 추가·빼기)")
                    .defineList("favoriteApps", List.of(), o -> o instanceof String);
            b.pop();
            b.push("partyHud");
            partyHudEnabled = b
                    .comment("파티원 HUD(머리·이름·체력) 표시")
                    .define("enabled", true);
            partyHudX = b
                    .comment("파티 HUD 위치 X (화면 왼쪽에서, GUI 픽셀). 파티 앱의 'HUD 위치'에서 끌어서 바꿀 수 있다")
                    .defineInRange("x", 4, 0, 10000);
            partyHudY = b
                    .comment("파티 HUD 위치 Y (화면 위에서)")
                    .defineInRange("y", 4, 0, 10000);
            b.pop();
        }
    }
}
