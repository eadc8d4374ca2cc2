/*
 * Defines the wire format for the bank screen's round trip between client and server. The client
 * sends an Action with an op, an amount, collateral ids, a loan id, an optional LoanQuote and a
 * term, and the server passes it to BankActions.respond. The server answers with either a full
 * Data snapshot or a Failure, and both are handed to ClientNet.deliver on the client. Every encode
 * writes fields in a fixed order, and the matching decode must read them back in exactly that
 * order with the counterpart calls. Data also carries client-side helpers that work out the loan
 * limit and the room left for deposits from the snapshot.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kr.zallenex.core.bank.TermDeposits;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ParcelRef;
import kr.zallenex.mod.bank.BankActions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 은행 화면 왕복 데이터패킷 — 대출과 예금을 같이 싣는다.
 */
public final class BankPackets {
    /**
     * Holds only static helpers and nested records, so it is never instantiated.
     */
    private BankPackets() {
    }

    /**
     * Writes a parcel in full as id, dimension name, chunk x, chunk z, yMin, yMax; readParcel
     * depends on exactly this sequence.
     */
    private static void writeParcel(FriendlyByteBuf buf, ParcelRef parcel) {
        buf.m_130103_(parcel.id());
        buf.m_130070_(parcel.key().dim());
        buf.writeInt(parcel.key().cx());
        buf.writeInt(parcel.key().cz());
        buf.writeInt(parcel.yMin());
        buf.writeInt(parcel.yMax());
    }

    /**
     * Reads the fields back in the order writeParcel wrote them; swapping any two of the int reads
     * would silently mix up coordinates and heights.
     */
    private static ParcelRef readParcel(FriendlyByteBuf buf) {
        long id = buf.m_130258_();
        String dim = buf.m_130277_();
        int cx = buf.readInt();
        int cz = buf.readInt();
        int yMin = buf.readInt();
        int yMax = buf.readInt();
        return new ParcelRef(id, new ChunkKey(dim, cx, cz), yMin, yMax);
    }

    /**
     * 담보를 차원별로 묶어 보낸다 — 차원 이름은 묶음마다 한 번만.
     */
    private static void writeCollateral(FriendlyByteBuf buf, List<ParcelRef> collateral) {
        // Groups parcels by dimension in first-seen order, so an input of A(overworld), B(nether),
        // C(overworld) goes out as overworld:[A,C], nether:[B]; the list readCollateral returns is
        // then A, C, B, so order across dimensions is not kept.
        Map<String, List<ParcelRef>> byDim = new LinkedHashMap<>();
        for (ParcelRef parcel : collateral) {
            byDim.computeIfAbsent(parcel.key().dim(), k -> new ArrayList<>()).add(parcel);
        }
        // The group count comes first, then each group's dimension name followed by that group's
        // parcel list.
        buf.m_130130_(byDim.size());
        byDim.forEach((dim, parcels) -> {
            buf.m_130070_(dim);
            // Each parcel here leaves out its dimension, since the group header already carries
            // it; this layout differs from writeParcel.
            buf.m_236828_(parcels, (b, parcel) -> {
                b.m_130103_(parcel.id());
                b.writeInt(parcel.key().cx());
                b.writeInt(parcel.key().cz());
                b.writeInt(parcel.yMin());
                b.writeInt(parcel.yMax());
            });
        });
    }

    private static List<ParcelRef> readCollateral(FriendlyByteBuf buf) {
        // The dimension group count comes straight from the buffer and is not bounded here.
        int dims = buf.m_130242_();
        List<ParcelRef> out = new ArrayList<>();
        for (int i = 0; i < dims; i++) {
            String dim = buf.m_130277_();
            // The lambda captures the current group's dim, and Java evaluates constructor
            // arguments left to right, so the four readInt calls fill cx, cz, yMin, yMax in the
            // same order they were written.
            out.addAll(buf.m_236845_(b -> {
                long id = b.m_130258_();
                return new ParcelRef(id, new ChunkKey(dim, b.readInt(), b.readInt()), b.readInt(), b.readInt());
            }));
        }
        // Returns an unmodifiable copy of the parcels collected across all groups.
        return List.copyOf(out);
    }

    public enum Op {
        REFRESH, DEPOSIT, WITHDRAW, BORROW, REPAY, POLL
    }

    /**
     * 클라 → 서버: 입출금액/대출 담보 또는 상환, 새로고침.
     */
    public record Action(Op op, long amount, List<Long> collateralIds, long loanId, LoanQuote quote, int term) {
        /**
         * Turns a null list into an empty one and stores an unmodifiable copy, so collateralIds is
         * never null; List.copyOf throws on null elements.
         */
        public Action {
            collateralIds = collateralIds == null ? List.of() : List.copyOf(collateralIds);
        }

        /**
         * term 없는 자리 — term은 0으로 둔다.
         */
        public Action(Op op, long amount, List<Long> collateralIds, long loanId, LoanQuote quote) {
            // For callers with no deposit term, which is then sent as 0.
            this(op, amount, collateralIds, loanId, quote, 0);
        }

        /**
         * Wire order is op, amount, id list, loanId, the quote (which may be null and goes through
         * the nullable writer), then term.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130068_(op);
            buf.writeLong(amount);
            buf.m_236828_(collateralIds, FriendlyByteBuf::m_130103_);
            buf.m_130103_(loanId);
            buf.m_236821_(quote, (b, q) -> q.encode(b));
            buf.m_130130_(term);
        }

        /**
         * Reads the id list by hand rather than through the list reader, so the count can be
         * checked before the loop runs.
         */
        public static Action decode(FriendlyByteBuf buf) {
            Op op = buf.m_130066_(Op.class);
            long amount = buf.readLong();
            int n = buf.m_130242_();
            // Counts outside 0..256 are rejected, so n=300 throws; encode sets no such limit, so a
            // sender with more ids fails here.
            if (n < 0 || n > 256) {
                throw new IllegalArgumentException("담보 부동산이 너무 많음: " + n);
            }
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                ids.add(buf.m_130258_());
            }
            // Arguments are evaluated left to right, reading loanId, the nullable quote and term
            // in the order encode wrote them.
            return new Action(op, amount, ids, buf.m_130258_(), buf.m_236868_(LoanQuote::decode), buf.m_130242_());
        }

        /**
         * When there is no sending player, nothing is dispatched, but the packet is still marked
         * handled.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) {
                BankActions.respond(sender, this);
            }
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * 대출 조건 — 금리(bps), 기간과 유예(틱).
     */
    public record LoanQuote(int rateBps, long termTicks, long graceTicks) {
        /**
         * Field order rateBps, termTicks, graceTicks must match decode below.
         */
        void encode(FriendlyByteBuf buf) {
            buf.m_130130_(rateBps);
            buf.writeLong(termTicks);
            buf.writeLong(graceTicks);
        }

        static LoanQuote decode(FriendlyByteBuf buf) {
            return new LoanQuote(buf.m_130242_(), buf.readLong(), buf.readLong());
        }
    }

    /**
     * Collateral goes through the dimension-grouped format, so a decoded LoanView may list parcels
     * in a different order than the one sent.
     */
    public record LoanView(long id, List<ParcelRef> collateral, long balance, long dueTick, long foreclosureTick) {
        void encode(FriendlyByteBuf buf) {
            buf.m_130103_(id);
            writeCollateral(buf, collateral);
            buf.writeLong(balance);
            buf.writeLong(dueTick);
            buf.writeLong(foreclosureTick);
        }

        static LoanView decode(FriendlyByteBuf buf) {
            return new LoanView(buf.m_130258_(), readCollateral(buf), buf.readLong(), buf.readLong(), buf.readLong());
        }
    }

    /**
     * Has no codec of its own; Data writes it inline as a full parcel, its value, and a name
     * capped at 64.
     */
    public record PledgeView(ParcelRef parcel, long value, String name) {
    }

    /**
     * 예금 약정 한 가지 — 기간(분), 가산 bps, 이율(ppm).
     */
    public record TermOffer(int minutes, int bonusBps, int ratePpm) {
        /**
         * 이 약정의 이자 — 본금에 걸어둔 ppm 율.
         */
        public long interestOn(long principal) {
            // The interest comes from TermDeposits using only ratePpm; bonusBps plays no part
            // here.
            return TermDeposits.interest(principal, ratePpm);
        }
    }

    public record DepositView(long id, long principal, long interest, int termMinutes, long openedAt, long maturesAt) {
    }

    /**
     * 기준금리 기록 한 점 — 찍힌 날과 그때의 기준.
     */
    public record RatePoint(long worldDay, int referenceBps) {
    }

    /**
     * 신용 점수표 한 줄 — 어디서 오는 점수인지와 몇 점.
     */
    public record CreditLine(String kind, int points) {
    }

    /**
     * 서버 → 클라: 내 예금 잔액·이자율, 내 부동산·대출, 금고 상태.
     */
    public record Data(long wallet, long savings, long maxLoan, int savingsRateBps, long savingsDailyCap,
                       int loanRateBps, long termTicks, long graceTicks, long worldTick,
                       List<PledgeView> available, List<LoanView> loans, int loanToValueBps, long treasury,
                       int maxLoans, int maxChunksPerLoan, Op op, String resultKey,
                       int creditGrade, int creditScore, int creditLtvPercent, int creditRatePercent,
                       long creditLine, List<Integer> lineByGrade, int creditBase, List<CreditLine> creditLines,
                       List<Integer> gradeCuts, List<Integer> ltvByGrade, List<Integer> rateByGrade,
                       // 기준금리와 날짜별 기록
                       int referenceBps, List<RatePoint> rateHistory,
                       // 서버의 지금 시각과 약정표
                       long nowMs, List<TermOffer> terms,
                       // 내가 맡긴 예금들
                       List<DepositView> deposits, int maxOpen, long depositCap) {
        /**
         * Returns the first loan, or null when there are none; with several loans open, the rest
         * are not reached through this method.
         */
        public LoanView loan() {
            return loans.isEmpty() ? null : loans.get(0);
        }

        /**
         * 한도 — 고른 부동산 가치에 담보인정비율을 곱하고 신용선을 더한 값, 금고 잔액이 상한.
         * 곱하기 전에 나눠 넘침을 피한다.
         */
        public long limitFor(Collection<Long> drawn) {
            // Adds up the values of available pledges whose parcel id is in drawn; ids in drawn
            // that match no available pledge add nothing.
            long sum = 0;
            for (PledgeView p : available) {
                if (drawn.contains(p.parcel().id())) {
                    sum += p.value();
                }
            }
            // For sum=12345 and ltv=6000: 1*6000=6000 plus 2345*6000/10000=1407 gives 7407, the
            // same as 12345*0.6, while no intermediate product grows past about sum*ltv/10000 plus
            // a small remainder term.
            long byParcels = sum / 10000 * loanToValueBps
                    + sum % 10000 * loanToValueBps / 10000;
            // 담보가 있을 때만 신용선이 더해지고, 그 위로는 금고 잔액이 막는다
            long creditLine = sum > 0 ? this.creditLine : 0;
            // Clamps the result to between 0 and treasury; for example 7407+5000 with a treasury
            // of 10000 gives 10000, and a negative treasury gives 0.
            return Math.max(0, Math.min(byParcels + creditLine, treasury));
        }

        /**
         * Both conditions must hold: fewer loans than maxLoans and at least one parcel that can be
         * pledged.
         */
        public boolean canBorrow() {
            return loans.size() < maxLoans && !available.isEmpty();
        }

        /**
         * Ids of every available parcel in snapshot order, whether or not it is chosen.
         */
        public List<Long> collateral() {
            return available.stream().map(p -> p.parcel().id()).toList();
        }

        /**
         * 맡긴 돈의 합. depositRoom은 "지금 더 넣을 수 있는 금액"이라 다른 일을 한다.
         */
        public long depositHeld() {
            // Adds up principals only; accrued interest is not counted.
            long sum = 0;
            for (DepositView d : deposits) {
                sum += d.principal();
            }
            return sum;
        }

        /**
         * 예금으로 더 넣을 수 있는 금액 — 지갑·계좌 한도·개수 중 좁은 쪽.
         */
        public long depositRoom() {
            // Once maxOpen deposits are open, there is no room whatever the wallet holds.
            if (deposits.size() >= maxOpen) {
                return 0;
            }
            // A depositCap of 0 or less means no cap; with cap 1000, held 700 and wallet 500 this
            // returns min(500, 300) = 300, and holdings above the cap give 0.
            long byCap = depositCap > 0 ? Math.max(0, depositCap - depositHeld()) : Long.MAX_VALUE;
            return Math.min(wallet, byCap);
        }

        /**
         * This sequence is the wire layout; decode passes its reads to the constructor in
         * record-component order, so a new field must be added at the same position in the
         * components, in encode and in decode.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeLong(wallet);
            buf.writeLong(savings);
            buf.writeLong(maxLoan);
            buf.m_130130_(savingsRateBps);
            buf.writeLong(savingsDailyCap);
            buf.m_130130_(loanRateBps);
            buf.writeLong(termTicks);
            buf.writeLong(graceTicks);
            buf.writeLong(worldTick);
            // Each pledge is a full parcel with its dimension, then its value, then a name capped
            // at 64; decode reads it with the same cap.
            buf.m_236828_(available, (b, p) -> {
                writeParcel(b, p.parcel());
                b.m_130103_(p.value());
                b.m_130072_(p.name(), 64);
            });
            buf.m_236828_(loans, (b, l) -> l.encode(b));
            buf.m_130130_(loanToValueBps);
            buf.writeLong(treasury);
            buf.m_130130_(maxLoans);
            buf.m_130130_(maxChunksPerLoan);
            // The op and result key tell the client which request this snapshot answers; the key
            // is capped at 80, matching decode.
            buf.m_130068_(op);
            buf.m_130072_(resultKey, 80);
            buf.m_130130_(creditGrade);
            buf.m_130130_(creditScore);
            buf.m_130130_(creditLtvPercent);
            buf.m_130130_(creditRatePercent);
            buf.m_130103_(creditLine);
            buf.m_236828_(lineByGrade, (b, v) -> b.m_130130_(v));
            buf.m_130130_(creditBase);
            buf.m_236828_(creditLines, (b, l) -> {
                b.m_130072_(l.kind(), 32);
                b.writeInt(l.points());
            });
            buf.m_236828_(gradeCuts, (b, v) -> b.m_130130_(v));
            buf.m_236828_(ltvByGrade, (b, v) -> b.m_130130_(v));
            buf.m_236828_(rateByGrade, (b, v) -> b.m_130130_(v));
            buf.m_130130_(referenceBps);
            buf.m_236828_(rateHistory, (b, r) -> {
                b.m_130103_(r.worldDay());
                b.m_130130_(r.referenceBps());
            });
            // The server's wall-clock time in milliseconds, separate from worldTick and used
            // alongside the deposit timestamps.
            buf.writeLong(nowMs);
            buf.m_236828_(terms, (b, t) -> {
                b.m_130130_(t.minutes());
                b.m_130130_(t.bonusBps());
                b.m_130130_(t.ratePpm());
            });
            buf.m_236828_(deposits, (b, d) -> {
                b.m_130103_(d.id());
                b.m_130103_(d.principal());
                b.m_130103_(d.interest());
                b.m_130130_(d.termMinutes());
                b.writeLong(d.openedAt());
                b.writeLong(d.maturesAt());
            });
            buf.m_130130_(maxOpen);
            buf.m_130103_(depositCap);
        }

        public static Data decode(FriendlyByteBuf buf) {
            // Each buffer read here fills the next record component, and the reads run in the same
            // order encode wrote the fields.
            return new Data(
                    buf.readLong(), buf.readLong(), buf.readLong(), buf.m_130242_(), buf.readLong(),
                    buf.m_130242_(), buf.readLong(), buf.readLong(), buf.readLong(),
                    buf.m_236845_(b -> new PledgeView(readParcel(b), b.m_130258_(), b.m_130136_(64))),
                    buf.m_236845_(LoanView::decode),
                    buf.m_130242_(), buf.readLong(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130066_(Op.class), buf.m_130136_(80),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130258_(), buf.m_236845_(b -> b.m_130242_()), buf.m_130242_(),
                    buf.m_236845_(b -> new CreditLine(b.m_130136_(32), b.readInt())),
                    buf.m_236845_(b -> b.m_130242_()),
                    buf.m_236845_(b -> b.m_130242_()),
                    buf.m_236845_(b -> b.m_130242_()),
                    buf.m_130242_(),
                    buf.m_236845_(b -> new RatePoint(b.m_130258_(), b.m_130242_())),
                    buf.readLong(),
                    buf.m_236845_(b -> new TermOffer(b.m_130242_(), b.m_130242_(), b.m_130242_())),
                    buf.m_236845_(b -> new DepositView(b.m_130258_(), b.m_130258_(), b.m_130258_(), b.m_130242_(), b.readLong(), b.readLong())),
                    buf.m_130242_(), buf.m_130258_());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // ClientNet.deliver is called only on the client distribution; on a dedicated server
            // the supplier is never invoked.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * 서버 → 클라: 조작 실패 — 결과 번역키만.
     */
    public record Failure(Op op, String resultKey) {
        /**
         * Carries only the op and a result key capped at 80, so the client learns which request
         * failed and why.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130068_(op);
            buf.m_130072_(resultKey, 80);
        }

        public static Failure decode(FriendlyByteBuf buf) {
            return new Failure(buf.m_130066_(Op.class), buf.m_130136_(80));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
