/*
 * Manages parties, membership, invites and per-member land sharing as rows in the parties,
 * party_members and party_invites tables. Membership lookups use partyOf, which takes the single
 * party_id row recorded for a player. Create, accept, leave and disband run their checks and
 * writes inside the Tx helpers, while invite and kick do not. Founding creates the party's PARTY
 * money account, and disbanding moves that account's balance and the party's land claims to the
 * leader before deleting the rows. Leadership passes to the earliest-joined remaining member,
 * using the order that members returns.
 */
package kr.zallenex.core.party;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kr.zallenex.core.db.Tx;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;

/** 파티 CRUD. */
public final class Parties {
    private Parties() {}
    /**
     * This overload passes a cost of 0, so no founding fee is charged.
     */
    public static PartyResult create(Connection c, String rawName, UUID leader, long now) throws Exception {
        return create(c, rawName, leader, now, 0L); }

    /** 결성. cost>0 이면 리더 잔액에서 재무부로 설립비를 받는다(원자적). */
    public static PartyResult create(Connection c, String rawName, UUID leader, long now, long cost) throws Exception {
        // 이름은 저장 전에 앞뒤 공백을 제거해 정규화한다
        String name = rawName == null ? "" : rawName.strip();
        // The length is checked after stripping: "  ab  " becomes "ab" and is accepted, while
        // blank or null names fail before any database access.
        if (name.isEmpty() || name.length() > 16) return PartyResult.of(PartyResult.Code.INVALID_NAME);
        return Tx.runOrAbort(c, () -> {
        // The membership and name checks run inside the same callback as the inserts, so they are
        // evaluated together with the writes. Names must match exactly to collide.
        if (partyOf(c, leader).isPresent()) return PartyResult.of(PartyResult.Code.ALREADY_IN_PARTY);
        if (byName(c, name).isPresent()) return PartyResult.of(PartyResult.Code.NAME_TAKEN);
        // 설립비 선결제 — 부족하면 아무것도 안 만들고 중단(파티 행 INSERT 전이라 따로 되돌릴 게 없다)
        if (cost > 0 && !Ledger.transferInTransaction(c, Accounts.playerAccount(c, leader, now),
                Accounts.system(c, AccountType.TREASURY), cost, "party.create_fee",
                name, leader, null, now).ok())
            throw new Tx.Abort(PartyResult.of(PartyResult.Code.INSUFFICIENT_FUNDS));
        // The new party's id comes from the generated key of the parties insert.
        long id;
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO parties(name, leader, created_at) VALUES (?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name); ps.setString(2, leader.toString()); ps.setLong(3, now); ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) { k.next(); id = k.getLong(1); }
        }
        // The leader is inserted as the first member at time now, so members lists them first.
        addMember(c, id, leader, now);
        // 파티 금고계좌를 결성 시점에 미리 생성해 둔다
        Accounts.account(c, kr.zallenex.core.money.AccountType.PARTY, String.valueOf(id), now);
        return new PartyResult(PartyResult.Code.OK, id);
        });
    }

    /**
     * Only the current leader may invite, and the target must not already belong to any party. The
     * checks and the insert run directly on the connection, not inside a Tx helper.
     */
    public static PartyResult invite(Connection c, UUID actor, UUID target, long now, long ttlMs) throws Exception {
        Optional<Party> p = partyOf(c, actor);
        if (p.isEmpty() || !p.get().leader().equals(actor)) return PartyResult.of(PartyResult.Code.NOT_LEADER);
        if (partyOf(c, target).isPresent()) return PartyResult.of(PartyResult.Code.TARGET_IN_PARTY);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT OR REPLACE INTO party_invites(party_id, uuid, expires_at) VALUES (?,?,?)")) {
            // The invite expires at now + ttlMs, for example 1000 + 60000 = 61000.
            ps.setLong(1, p.get().id()); ps.setString(2, target.toString()); ps.setLong(3, now + ttlMs); ps.executeUpdate();
        }
        return new PartyResult(PartyResult.Code.OK, p.get().id());
    }

    public static List<Party> pendingInvites(Connection c, UUID uuid, long now) throws SQLException {
        // Only invites whose expiry is strictly after now count, and the IN subquery returns each
        // party at most once even with several invites.
        return parties(c, "WHERE id IN (SELECT party_id FROM party_invites WHERE uuid = ? AND expires_at > ?)", ps -> {
            ps.setString(1, uuid.toString()); ps.setLong(2, now); });
    }

    public static PartyResult accept(Connection c, UUID uuid, long partyId, long now) throws Exception {
        return Tx.run(c, () -> {
            if (partyOf(c, uuid).isPresent()) return PartyResult.of(PartyResult.Code.ALREADY_IN_PARTY);
            boolean invited;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT 1 FROM party_invites WHERE party_id = ? AND uuid = ? AND expires_at > ?")) {
                ps.setLong(1, partyId); ps.setString(2, uuid.toString()); ps.setLong(3, now);
                try (ResultSet rs = ps.executeQuery()) { invited = rs.next(); }
            }
            // 유효한 초대가 있고 파티가 아직 존재할 때만 수락한다
            if (!invited || byId(c, partyId).isEmpty()) return PartyResult.of(PartyResult.Code.NO_INVITE);
            addMember(c, partyId, uuid, now);
            // Every invite for this player is deleted, not just the accepted one, since a player
            // joins only one party.
            exec(c, "DELETE FROM party_invites WHERE uuid = ?", uuid.toString());
            return new PartyResult(PartyResult.Code.OK, partyId);
        });
    }

    public static PartyResult leave(Connection c, UUID uuid, long now) throws Exception {
        return Tx.run(c, () -> {
            Optional<Party> o = partyOf(c, uuid);
            if (o.isEmpty()) return PartyResult.of(PartyResult.Code.NOT_IN_PARTY);
            Party p = o.get();
            // others keeps the members' join order, oldest first.
            List<PartyMember> others = members(c, p.id()).stream().filter(m -> !m.uuid().equals(uuid)).toList();
            // When the leaver is the last member, the party is disbanded, so funds and land pass
            // to the leaver as leader.
            if (others.isEmpty()) { disbandInternal(c, p, now); return new PartyResult(PartyResult.Code.DISBANDED, p.id()); }
            // The delete matches by uuid alone, relying on the player having one membership row.
            exec(c, "DELETE FROM party_members WHERE uuid = ?", uuid.toString());
            if (p.leader().equals(uuid)) {                       // 리더 승계(가장 오래 머문 멤버)
                try (PreparedStatement ps = c.prepareStatement("UPDATE parties SET leader = ? WHERE id = ?")) {
                    // others.get(0) is the earliest-joined remaining member, with rowid breaking
                    // ties in join time.
                    ps.setString(1, others.get(0).uuid().toString()); ps.setLong(2, p.id()); ps.executeUpdate();
                }
            }
            return new PartyResult(PartyResult.Code.OK, p.id());
        });
    }

    /**
     * Kicking oneself is refused as NOT_MEMBER, and the target must be in the actor's party. This
     * runs without a Tx helper.
     */
    public static PartyResult kick(Connection c, UUID actor, UUID target) throws Exception {
        Optional<Party> p = partyOf(c, actor);
        if (p.isEmpty() || !p.get().leader().equals(actor)) return PartyResult.of(PartyResult.Code.NOT_LEADER);
        Optional<Party> t = partyOf(c, target);
        if (target.equals(actor) || t.isEmpty() || t.get().id() != p.get().id())
            return PartyResult.of(PartyResult.Code.NOT_MEMBER);
        exec(c, "DELETE FROM party_members WHERE uuid = ?", target.toString());
        return new PartyResult(PartyResult.Code.OK, p.get().id());
    }

    /**
     * Only the leader may disband, and the result code is DISBANDED rather than OK, although both
     * count as ok().
     */
    public static PartyResult disband(Connection c, UUID actor, long now) throws Exception {
        return Tx.run(c, () -> {
            Optional<Party> p = partyOf(c, actor);
            if (p.isEmpty() || !p.get().leader().equals(actor)) return PartyResult.of(PartyResult.Code.NOT_LEADER);
            disbandInternal(c, p.get(), now);
            return new PartyResult(PartyResult.Code.DISBANDED, p.get().id());
        });
    }

    /** 해체: 파티 금고 잔액과 파티 땅을 리더에게 넘기고 관련 행을 지운다 */
    private static void disbandInternal(Connection c, Party p, long now) throws Exception {
        // The account lookup uses the same PARTY type and id string as create.
        long partyAcc = Accounts.account(c, kr.zallenex.core.money.AccountType.PARTY, String.valueOf(p.id()), now);
        long bal = Accounts.balance(c, partyAcc);
        // The transfer runs only when the balance is positive, so an empty account moves nothing.
        if (bal > 0) Ledger.transferInTransaction(c, partyAcc, Accounts.playerAccount(c, p.leader(), now),
                bal, "party.disband", p.name(), p.leader(), null, now);
        // Each party claim is reassigned to the leader as a PLAYER owner and keeps its original
        // creation time.
        for (ClaimInfo ci : Claims.byOwner(c, OwnerType.PARTY, String.valueOf(p.id())))
            Claims.update(c, ci.withOwner(OwnerType.PLAYER, p.leader().toString(), ci.createdAt()));
        // Invites and members are deleted before the parties row itself.
        exec(c, "DELETE FROM party_invites WHERE party_id = ?", p.id());
        exec(c, "DELETE FROM party_members WHERE party_id = ?", p.id());
        exec(c, "DELETE FROM parties WHERE id = ?", p.id());
    }

    /**
     * The = subquery uses one party_id for the player, and the first matching party is returned.
     */
    public static Optional<Party> partyOf(Connection c, UUID uuid) throws SQLException {
        List<Party> r = parties(c, "WHERE id = (SELECT party_id FROM party_members WHERE uuid = ?)",
                ps -> ps.setString(1, uuid.toString()));
        return r.isEmpty() ? Optional.empty() : Optional.of(r.get(0));
    }

    public static Optional<Party> byId(Connection c, long id) throws SQLException {
        List<Party> r = parties(c, "WHERE id = ?", ps -> ps.setLong(1, id));
        return r.isEmpty() ? Optional.empty() : Optional.of(r.get(0));
    }

    public static Optional<Party> byName(Connection c, String name) throws SQLException {
        List<Party> r = parties(c, "WHERE name = ?", ps -> ps.setString(1, name));
        return r.isEmpty() ? Optional.empty() : Optional.of(r.get(0));
    }

    public static List<Party> all(Connection c) throws SQLException {
        // An empty tail lists every party with no filter.
        return parties(c, "", ps -> {});
    }

    public static List<PartyMember> members(Connection c, long partyId) throws SQLException {
        List<PartyMember> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, joined_at FROM party_members WHERE party_id = ? ORDER BY joined_at, rowid")) {
            ps.setLong(1, partyId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(new PartyMember(UUID.fromString(rs.getString(1)), rs.getLong(2))); }
        }
        return out;
    }

    /** 누가 어느 파티에 들어 있나를 한꺼번에 내려받는다. */
    public static Map<UUID, Long> allMemberships(Connection c) throws SQLException {
        Map<UUID, Long> m = new HashMap<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT uuid, party_id FROM party_members");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) m.put(UUID.fromString(rs.getString(1)), rs.getLong(2));
        }
        return m;
    }

    private static void addMember(Connection c, long partyId, UUID uuid, long now) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO party_members(party_id, uuid, joined_at) VALUES (?,?,?)")) {
            ps.setLong(1, partyId); ps.setString(2, uuid.toString()); ps.setLong(3, now); ps.executeUpdate();
        }
    }

    /**
     * Binder lets each caller set the placeholders that its tail introduces.
     */
    private interface Binder { void bind(PreparedStatement ps) throws SQLException; }

    private static void exec(Connection c, String sql, Object arg) throws SQLException {
        // setObject binds either a String uuid or a Long party id, so one helper serves both kinds
        // of delete.
        try (PreparedStatement ps = c.prepareStatement(sql)) { ps.setObject(1, arg); ps.executeUpdate(); }
    }

    /**
     * The tail is appended after the fixed SELECT, so it must begin with WHERE or be empty.
     */
    private static List<Party> parties(Connection c, String tail, Binder b) throws SQLException {
        List<Party> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT id, name, leader, created_at FROM parties " + tail)) {
            b.bind(ps);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Party(rs.getLong(1), rs.getString(2),
                        UUID.fromString(rs.getString(3)), rs.getLong(4)));
            }
        }
        return out;
    }

    /** {@code uuid} 가 파티와 땅을 공유하는지. 멤버가 아니면 false. */
    public static boolean sharesLand(Connection c, UUID uuid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT share_land FROM party_members WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            // A missing row (not a member) and a zero value both give false.
            try (ResultSet rs = ps.executeQuery()) { return rs.next() && rs.getInt(1) != 0; }
        }
    }

    /** 땅 공유 여부를 바꾼다. 파티 멤버가 아니면 false. */
    public static boolean setShareLand(Connection c, UUID uuid, boolean share) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE party_members SET share_land = ? WHERE uuid = ?")) {
            ps.setInt(1, share ? 1 : 0); ps.setString(2, uuid.toString());
            // Returns true only when a membership row was updated, meaning the player is in a
            // party.
            return ps.executeUpdate() > 0;
        }
    }

    /** 전 파티 통틀어 땅을 공유하는 멤버 uuid 집합 */
    public static Set<UUID> landSharers(Connection c) throws SQLException {
        Set<UUID> out = new HashSet<>();
        // Only rows whose share_land equals exactly 1 are collected.
        try (PreparedStatement ps = c.prepareStatement("SELECT uuid FROM party_members WHERE share_land = 1");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(UUID.fromString(rs.getString(1)));
        }
        return out;
    }
}
