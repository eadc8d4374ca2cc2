/*
 * Holds the per-world server state for the mod in a static volatile instance that exists only
 * between server start and server stop. onAboutToStart opens the database file inside the world
 * folder, applies migrations, loads every stored player into an in-memory directory and checks the
 * ledger sum, then publishes the instance. onStopped unpublishes it first and then closes the DB
 * executor. Between those two events get() returns the instance; outside them get() throws and
 * running() returns an empty Optional.
 */
package kr.zallenex.mod.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import kr.zallenex.core.db.Database;
import kr.zallenex.core.db.DbExecutor;
import kr.zallenex.core.db.Migrations;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.player.PlayerDirectory;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.mod.Utopia;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 월드 단위 서버 싱글턴 — DB 커넥션과 인메모리 플레이어 디렉터리를 소유하며,
 * 모든 핸들러가 이 인스턴스로 접근한다. 서버가 떠 있지 않을 수 있는 곳에서는
 * {@link #running()}(null-safe)을 쓰고, 정상 경로에서는 {@link #get()}.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UtopiaServer {
    /**
     * Only the two event handlers write this field, but any thread may read it; volatile makes an
     * assigned instance visible to other threads calling get() or running().
     */
    private static volatile UtopiaServer instance;

    private final MinecraftServer server;
    private final DbExecutor db;
    private final PlayerDirectory players;

    private UtopiaServer(MinecraftServer server, DbExecutor db, PlayerDirectory players) {
        this.server = server;
        this.db = db;
        this.players = players;
    }

    /**
     * Reads the field once into a local, so the null check and the return see the same value even
     * if onStopped clears it in between.
     */
    public static UtopiaServer get() {
        UtopiaServer i = instance;
        if (i == null) throw new IllegalStateException("Utopia 서버가 아직 시작되지 않았습니다");
        return i;
    }

    public static Optional<UtopiaServer> running() {
        return Optional.ofNullable(instance);
    }

    public MinecraftServer server() {
        return server;
    }

    public DbExecutor db() {
        return db;
    }

    public PlayerDirectory players() {
        return players;
    }

    /** 서버 메인 스레드에서 실행한다 */
    public void onMain(Runnable r) {
        // Hands r to the server's own execute queue, which is how code on other threads reaches
        // the main thread.
        server.execute(r);
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent e) throws Exception {
        MinecraftServer server = e.getServer();
        Path file = server.m_129843_(LevelResource.f_78182_)
                .resolve("utopia").resolve("utopia.db");
        // The utopia folder may not exist on a fresh world, so it is created before the database
        // is opened; a failure here propagates and aborts the handler.
        Files.createDirectories(file.getParent());

        Database database = Database.open(file);
        // Migrations and the player load share this connection and both finish before the instance
        // is published, so no handler sees a half-built schema; applied is only used for the log
        // line.
        int applied = Migrations.applyAll(database.connection());

        PlayerDirectory players = new PlayerDirectory();
        players.replaceAll(PlayerRepository.findAll(database.connection()));

        // 장부 무결성 검사 — 모든 잔액의 합은 항상 0이어야 한다.
        // 어긋나면 오류만 기록하고 시작은 그대로 진행한다.
        long integrity;
        if ((integrity = Ledger.integritySum(database.connection())) != 0L) {
            Utopia.LOG.error("[Utopia] 장부 검사 실패: 모든 계좌 잔액의 합이 {} 입니다 (0이어야 함). 돈 복사/소실 버그 가능성!", integrity);
        }

        // Assigned last, so any exception above leaves instance null and get() keeps throwing
        // rather than exposing a server without a database.
        instance = new UtopiaServer(server, new DbExecutor(database), players);
        Utopia.LOG.info("[Utopia] DB 연결: {} (마이그레이션 {}개 적용, 등록 플레이어 {}명)",
                file, applied, players.size());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        UtopiaServer i = instance;
        // Cleared before closing, so callers of running() stop receiving an instance whose
        // executor is being closed; the null check makes a stop without a prior start do nothing.
        instance = null;
        if (i != null) {
            i.db.close();
            Utopia.LOG.info("[Utopia] DB 닫음");
        }
    }
}
