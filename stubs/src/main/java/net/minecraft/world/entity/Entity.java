// Stand-in for Minecraft Entity: only what Utopia calls.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Something in a level with a uuid, a numeric id, a position and rotation, scoreboard tags and
 * NBT. Keys it does not know are kept and written back, so a display entity's text survives.
 */
public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = IDS.incrementAndGet();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 motion = Vec3.f_82478_;
    private boolean removed, invulnerable, invisible, shiftKeyDown;
    private final Set<String> tags = new LinkedHashSet<>();
    private final CompoundTag extra = new CompoundTag();
    /** tickCount */
    public int f_19797_;
    /** fallDistance */
    public float f_19789_;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    /** level */
    public Level m_9236_() { return level; }
    public void setLevel(Level level) { this.level = level; }
    /** getServer */
    public MinecraftServer m_20194_() { return level == null ? null : level.getServer(); }
    /** getUUID */
    public UUID m_20148_() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    /** getId */
    public int m_19879_() { return id; }
    /** getTags */
    public Set<String> m_19880_() { return tags; }

    // ── position ──
    /** getX, getY, getZ */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    /** getEyeHeight */
    public float m_20192_() { return 0F; }
    /** getEyeY */
    public double m_20188_() { return y + m_20192_(); }
    /** position */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    /** getEyePosition */
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    /** blockPosition */
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    /** getBlockX, getBlockY, getBlockZ */
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }
    /** getYRot (yaw), getXRot (pitch) */
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    /** getLookAngle: unit vector of the view */
    public Vec3 m_20154_() {
        double p = Math.toRadians(xRot), w = Math.toRadians(-yRot);
        return new Vec3(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
    /** setPos */
    public void m_6027_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** moveTo */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { m_6027_(x, y, z); this.yRot = yRot; this.xRot = xRot; }
    /** teleportTo */
    public void m_6021_(double x, double y, double z) { m_6027_(x, y, z); }
    public void setRot(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }
    /** setDeltaMovement */
    public void m_20256_(Vec3 v) { motion = v; }
    public Vec3 getDeltaMovement() { return motion; }
    /** distanceToSqr */
    public double m_20275_(double x, double y, double z) { return m_20182_().m_82531_(x, y, z); }
    /** distanceToSqr */
    public double m_20238_(Vec3 v) { return m_20182_().m_82557_(v); }

    // ── state ──
    /** isRemoved */
    public boolean m_213877_() { return removed; }
    /** discard: removed from its level */
    public void m_146870_() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }
    /** isAlive */
    public boolean m_6084_() { return !removed; }
    /** setInvulnerable */
    public void m_20331_(boolean v) { invulnerable = v; }
    public boolean isInvulnerable() { return invulnerable; }
    /** isInvisible */
    public boolean m_20145_() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    /** isShiftKeyDown */
    public boolean m_6144_() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    /** isSpectator */
    public boolean m_5833_() { return false; }

    /**
     * Only counts ticks; Minecraft's tick also runs movement, fire, portals and the rest of its
     * base tick.
     */
    public void tick() { f_19797_++; }

    /** sendSystemMessage: entities other than players ignore messages */
    public void m_213846_(Component message) {}

    // ── NBT ──
    /** saveWithoutId: writes UUID, Pos, Rotation, Tags and every other key this entity holds */
    public CompoundTag m_20240_(CompoundTag tag) {
        for (String k : extra.keys()) tag.m_128365_(k, extra.get(k).copy());
        // Motion, fall distance, invulnerability and the other fields Minecraft saves are not
        // written from the fields; they survive only as keys copied in by load.
        tag.m_128365_("Pos", list(new NumericTag(6, x), new NumericTag(6, y), new NumericTag(6, z)));
        tag.m_128365_("Rotation", list(new NumericTag(5, yRot), new NumericTag(5, xRot)));
        tag.m_128362_("UUID", uuid);
        ListTag t = new ListTag();
        for (String s : tags) t.add(StringTag.m_129297_(s));
        tag.m_128365_("Tags", t);
        addAdditionalSaveData(tag);
        return tag;
    }

    /** load: reads what saveWithoutId writes; missing keys leave values as they are */
    public void m_20258_(CompoundTag tag) {
        // Minecraft reads only the keys it knows and loses the rest on the next save; here every
        // key but id is kept.
        for (String k : tag.keys()) if (!k.equals("id")) extra.m_128365_(k, tag.get(k).copy());
        for (String k : new String[]{"Pos", "Rotation", "UUID", "Tags"}) extra.keys().remove(k);
        ListTag pos = tag.m_128437_("Pos", 6), rot = tag.m_128437_("Rotation", 5);
        if (pos.size() == 3) m_6027_(num(pos, 0), num(pos, 1), num(pos, 2));
        if (rot.size() == 2) setRot((float) num(rot, 0), (float) num(rot, 1));
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("Tags")) {
            tags.clear();
            for (Tag s : tag.m_128437_("Tags", 8)) tags.add(((StringTag) s).value());
        }
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    private static ListTag list(Tag... values) {
        ListTag l = new ListTag();
        java.util.Collections.addAll(l, values);
        return l;
    }
    private static double num(ListTag l, int i) { return ((NumericTag) l.get(i)).number().doubleValue(); }

    @Override public String toString() { return getClass().getSimpleName() + "[" + type.id() + " " + uuid + " at " + x + ", " + y + ", " + z + "]"; }
}
