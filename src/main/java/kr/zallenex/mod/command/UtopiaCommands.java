package kr.zallenex.mod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.zallenex.mod.chunky.ChunkyCommands;
import kr.zallenex.mod.news.NewsJobs;
import kr.zallenex.mod.perm.UtopiaPermissions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 커맨드 트리 조립 — 각 빌더를 디스패처 루트에 등록한다. */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UtopiaCommands {
    /** 등록된 커맨드 루트 이름. */
    private static final List<String> ROOTS = new ArrayList<>();

    private UtopiaCommands() {}

    /** 등록된 루트 커맨드 목록 (읽기 전용). */
    public static List<String> roots() {
        // A read-only view over ROOTS, not a copy. It always shows the names from the latest
        // registration.
        return Collections.unmodifiableList(ROOTS);
    }

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent e) {
        // The event fires each time the dispatcher is rebuilt, for example on reload. Clearing
        // first stops names from piling up as duplicates.
        ROOTS.clear();
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // Registration order here is the order roots() reports. Each call both records the literal
        // and registers it.
        root(d, HelpCommand.node());            // 도움말
        root(d, HubCommands.hub());             // 허브
        root(d, HubCommands.shortcuts());       // 바로가기

        root(d, MoneyCommands.money());         // 머니
        root(d, MoneyCommands.send());          // 송금
        root(d, MoneyCommands.history());       // 내역
        root(d, MoneyCommands.wallet());        // 지갑
        root(d, BankCommands.bank());           // 뱅크
        root(d, BankCommands.loan());           // 대출
        root(d, MoneyCommands.notifications()); // 알림

        root(d, TravelCommands.home());         // 홈 [이름]
        root(d, TravelCommands.setHome());      // 홈설정 [이름]
        root(d, TravelCommands.deleteHome());   // 홈삭제 <이름>
        root(d, TravelCommands.renameHome());   // 홈이름변경 <기존> <새>
        root(d, TravelCommands.warp());         // 워프 <이름>
        root(d, TravelCommands.spawn());        // 스폰
        root(d, TravelCommands.tpa());          // 이동요청 <닉네임>
        root(d, TravelCommands.tpaAccept());    // 이동수락
        root(d, TravelCommands.tpaDeny());      // 이동거절
        root(d, TravelCommands.travelApp());    // 이동 — 이동 앱 바로가기
        root(d, TravelCommands.mailApp());      // 우편 — 우편 앱 바로가기
        root(d, TravelCommands.bugApp());       // 버그제보 — 버그 제보 앱 바로가기
        root(d, TravelCommands.trade());        // 거래 <닉네임> — 직거래 요청
        root(d, TravelCommands.tradeAccept());  // 거래수락
        root(d, TravelCommands.tradeDeny());    // 거래거절

        root(d, InviteCommands.invite());       // 초대
        root(d, InviteCommands.list());         // 초대 목록
        root(d, InviteCommands.verify());       // 초대 검증
        root(d, LandCommands.land());           // 땅
        root(d, LandCommands.landTax());        // 땅 세금
        root(d, TaxOfficeCommands.user());      // 세금
        root(d, SocialCommands.credit());       // 평판
        root(d, SocialCommands.donate());       // 기부
        root(d, LandCommands.party());          // 파티
        root(d, MarketCommands.market());       // 시장
        root(d, MarketCommands.shop());         // 상점
        root(d, MarketCommands.sell());         // 판매
        root(d, MarketCommands.quest());        // 퀘스트

        // The requires check on the "관리" literal gates the whole subtree. Children attached below
        // need no admin check of their own, and non-admins cannot see or run any of them.
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.m_82127_("관리")
                .requires(UtopiaPermissions::isAdmin);
        // Every child must be attached before root(d, admin). register builds the node tree from
        // the builder at that moment, so later then() calls would never reach the dispatcher.
        admin.then(AdminRoleCommand.node());    // 역할
        admin.then(AdminMoneyCommands.money());       // 머니
        admin.then(AdminMoneyCommands.treasury());    // 재무
        admin.then(AdminMoneyCommands.audit());       // 감사
        admin.then(AdminMoneyCommands.notice());      // 공지
        admin.then(InviteCommands.adminCancel());     // 초대 철회
        admin.then(InviteCommands.adminWhitelist());  // 화이트리스트
        admin.then(InviteCommands.adminKick());       // 킥
        admin.then(InviteCommands.adminBan());        // 밴
        admin.then(InviteCommands.adminUnban());      // 밴 해제
        admin.then(LandCommands.adminLand());         // 땅
        admin.then(LandCommands.adminBypass());       //   우회
        admin.then(LandCommands.adminLog());          //   변경 로그
        admin.then(LandCommands.adminRollback());     //   롤백
        admin.then(MarketCommands.adminPrice());      // 상점 가격
        admin.then(MarketRecipeCommands.candidate()); // 시장 레시피 후보
        admin.then(MarketCommands.adminToggle());     // 시장 켜기·끄기
        admin.then(MarketCommands.adminTax());        // 시장 세율
        admin.then(MarketCommands.adminQuest());      // 퀘스트
        admin.then(MarketCommands.adminStats());      // 시장 통계
        admin.then(TravelCommands.adminWarp());       // 워프 {생성,삭제}
        admin.then(TravelCommands.adminBug());        // 버그 {확정,반려} <번호> [메모]
        admin.then(AdminSettingsCommands.settings()); // 설정
        admin.then(AdminSettingsCommands.referenceRate());  // 기준금리
        admin.then(TaxOfficeCommands.admin());        // 세금
        admin.then(DisplayCommands.hologram());       // 홀로그램
        admin.then(DisplayCommands.title());          // 타이틀
        admin.then(DisplayCommands.actionBar());      // 액션바
        admin.then(DisplayCommands.restart());        // 재시작
        admin.then(ChunkyCommands.node());            // Chunky
        // Publishing runs asynchronously. The confirmation with the returned number is sent on the
        // server executor, and nothing is sent if publishing fails.
        admin.then(Commands.m_82127_("신문")                   // /관리 신문 발행 — 즉시 발행
                .then(Commands.m_82127_("발행").executes(ctx -> {
                    var src = ctx.getSource();
                    NewsJobs.publishNow().thenAcceptAsync(no ->
                            Msg.ok(src, "utopia.news.admin.published", no), src.m_81377_());
                    // Returns 1 once publishing has started, not when it finishes.
                    return 1;
                })));
        // Only "관리" is recorded in ROOTS. Its subcommands are not listed individually.
        root(d, admin);
    }

    private static void root(CommandDispatcher<CommandSourceStack> d, LiteralArgumentBuilder<CommandSourceStack> node) {
        // The name is recorded before registering, so roots() keeps the same order as the calls in
        // onRegister.
        ROOTS.add(node.getLiteral());           // 등록된 루트 이름 기록
        d.register(node);
    }
}
