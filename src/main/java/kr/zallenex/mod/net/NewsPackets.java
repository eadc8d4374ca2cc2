/*
 * Serves the news screen. A client sends Request with an issue number. The server looks up issues
 * on the database executor, picks the wanted issue and loads its lines, then sends an Issue back
 * on the server thread. On the client, Issue is decoded and passed to ClientNet.deliver. In each
 * record, encode and decode must handle the fields in the same order.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kr.zallenex.core.news.Newspaper;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 뉴스 화면. 요청마다 그 호 본문을 DB에서 읽어 통째로 보낸다. */
public final class NewsPackets {

    private NewsPackets() {}

    /** C2S. no<=0 또는 최신호보다 큰 번호 = 최신호. */
    public record Request(int no) {
        public void encode(FriendlyByteBuf b) { b.m_130130_(no); }
        public static Request decode(FriendlyByteBuf b) { return new Request(b.m_130242_()); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            var u = UtopiaServer.get();
            u.db().submit(c -> {
                // Up to 1000 issues are fetched, and index 0 is treated as the latest, so this
                // relies on the list coming back newest first.
                List<Newspaper.Issue> list = Newspaper.issues(c, 1000);
                // With no issues at all, the client still gets a reply: an all-zero Issue with no
                // lines.
                if (list.isEmpty()) return new Issue(0, 0, 0, 0, 0, List.of());
                int latest = list.get(0).no();
                // Example with latest = 12: a request for 5 gives 5, and a request for 0, -3 or 20
                // gives 12.
                int want = no > 0 && no <= latest ? no : latest;
                // If the chosen number is not in the fetched list, the latest issue (index 0) is
                // sent instead.
                Newspaper.Issue is = list.stream().filter(x -> x.no() == want).findFirst().orElse(list.get(0));
                List<Line> lines = new ArrayList<>();
                for (Newspaper.Line l : Newspaper.lines(c, is.no()))
                    lines.add(new Line(l.section(), l.key(), l.args()));
                return new Issue(is.no(), latest, is.periodStart(), is.periodEnd(), is.at(), lines);
            }).thenAcceptAsync(i -> UtopiaNet.sendTo(p, i), u.server());
        }
    }

    public record Line(String section, String key, List<String> args) {}

    /** S2C. 모든 라인을 클라가 즉시 포맷할 수 있게 i18n 키 그대로. */
    public record Issue(int no, int latest, long start, long end, long at, List<Line> lines) {
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(no); b.m_130130_(latest); b.writeLong(start); b.writeLong(end); b.writeLong(at);
            // Each line is written as section, key, then its argument list. Decode reads them back
            // in that order with the same numeric bounds (32, 32, 128).
            b.m_236828_(lines, (x, l) -> {
                x.m_130072_(l.section(), 32);
                x.m_130072_(l.key(), 32);
                x.m_236828_(l.args(), (y, s) -> y.m_130072_(s, 128));
            });
        }
        public static Issue decode(FriendlyByteBuf b) {
            return new Issue(b.m_130242_(), b.m_130242_(), b.readLong(), b.readLong(), b.readLong(),
                    b.m_236845_(x -> new Line(x.m_130136_(32), x.m_130136_(32), x.m_236845_(y -> y.m_130136_(128)))));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
