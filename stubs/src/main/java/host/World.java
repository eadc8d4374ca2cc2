// Console launcher (host, not a stand-in): the lines that move players, hand them items, act on blocks and hurt players.
package host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** tp, give (item{tag}), hold, place, break, use, drop (the held stack), attack, hurt, respawn, gamemode <name> <survival|creative|adventure|spectator>: place, break and right-click go through Forge's event first and happen only if it is not canceled. */
final class World {
    private final Launcher l;

    World(Launcher l) { this.l = l; }

    void line(String[] w) {
        ServerPlayer p = l.player(w[1]);
        switch (w[0]) {
            case "tp" -> p.m_8999_(p.m_284548_(), num(w[2]), num(w[3]), num(w[4]), p.m_146908_(), p.m_146909_());
            case "give" -> p.m_150109_().m_36054_(stack(w));
            case "hold" -> p.m_150109_().m_6836_(p.m_150109_().selected, stack(w));
            case "place" -> place(p, block(w[2]), pos(w, 3));
            case "break" -> destroy(p, pos(w, 2));
            case "use" -> use(p, pos(w, 2));
            case "drop" -> {
                // The drop key goes through Forge's toss hook: cancelled, the item stays in hand.
                ItemStack held = p.m_21205_();
                int count = held.m_41613_();
                // The whole held stack leaves at once, as with Ctrl and the drop key in the game,
                // whereas the drop key alone throws one item.
                var e = p.m_36176_(held, false);
                if (e != null && Launcher.post(new ItemTossEvent(e, p))) {
                    e.m_146870_();
                    held.setCount(count);
                    say("drop canceled");
                } else say(e == null ? "nothing to drop" : "dropped " + e.m_32055_() + " at " + e.m_20183_());
            }
            case "attack" -> attack(p, l.player(w[2]));
            case "hurt" -> hurt(p, new DamageSource(w.length > 3 && w[3].equals("void")
                    ? new DamageType("outOfWorld", java.util.Set.of(DamageTypeTags.f_268738_)) : new DamageType("generic", java.util.Set.of()), null), (float) num(w[2]));
            case "gamemode" -> say(w[1] + (p.m_143403_(net.minecraft.world.level.GameType.valueOf(w[2].toUpperCase(java.util.Locale.ROOT))) ? " game mode " + w[2] : " game mode unchanged"));
            // The game's respawn replaces the player with a new entity at the spawn point, while
            // here the same player only gets full health and the event, and stays where it was.
            case "respawn" -> { p.setHealth(p.m_21233_()); Launcher.post(new PlayerEvent.PlayerRespawnEvent(p, false)); say(w[1] + " respawned"); }
            default -> throw new Launcher.Usage(w[0]);
        }
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos((int) Math.floor(num(w[at])), (int) Math.floor(num(w[at + 1])), (int) Math.floor(num(w[at + 2])));
    }

    private static ResourceLocation id(String s) { return s.contains(":") ? new ResourceLocation(s) : new ResourceLocation("minecraft", s); }

    /** An item id, with a tag as /give takes it: {@code utopia:cheque{ChequeId:"x",Amount:5000L}} (strings, ints, longs). */
    private static ItemStack stack(String[] w) {
        int brace = w[2].indexOf('{');
        String name = brace < 0 ? w[2] : w[2].substring(0, brace);
        Item item = BuiltInRegistries.ITEM.m_7745_(id(name));
        if (item == null || item == Items.f_41852_) throw new Launcher.Usage("no item " + name);
        ItemStack stack = new ItemStack(item, w.length > 3 ? Integer.parseInt(w[3]) : 1);
        if (brace >= 0) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+):(?:\"([^\"]*)\"|(-?\\d+)([Ll]?))").matcher(w[2].substring(brace));
            while (m.find()) {
                if (m.group(2) != null) stack.m_41784_().m_128359_(m.group(1), m.group(2));
                else if (m.group(4).isEmpty()) stack.m_41784_().m_128405_(m.group(1), Integer.parseInt(m.group(3)));
                else stack.m_41784_().m_128356_(m.group(1), Long.parseLong(m.group(3)));
            }
        }
        return stack;
    }

    private static Block block(String s) {
        Block b = BuiltInRegistries.BLOCK.m_7745_(id(s));
        if (b == null || !BuiltInRegistries.BLOCK.m_7804_(id(s))) throw new Launcher.Usage("no block " + s);
        return b;
    }

    private static BlockHitResult hit(BlockPos pos) { return new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false); }

    private static void say(String what) { System.out.println("[world] " + what); }

    private void place(ServerPlayer p, Block b, BlockPos pos) {
        Level lv = p.m_9236_();
        ItemStack stack = new ItemStack(b.m_5456_());
        BlockState state = b.m_5573_(new BlockPlaceContext(p, InteractionHand.MAIN_HAND, stack, hit(pos)));
        // As in the game, the click on the block comes first, then the placing.
        if (Launcher.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, hit(pos)))
                || Launcher.post(new BlockEvent.EntityPlaceEvent(lv, pos, state, lv.m_8055_(pos.m_121945_(Direction.DOWN)), p))) say("place canceled");
        else say(lv.placeBlock(pos, state, p, stack) ? "placed " + state + " at " + pos : "nothing placed");
    }

    private void destroy(ServerPlayer p, BlockPos pos) {
        Level lv = p.m_9236_();
        BlockState state = lv.m_8055_(pos);
        if (Launcher.post(new BlockEvent.BreakEvent(lv, pos, state, p))) say("break canceled");
        else say(lv.destroyBlock(pos) ? "broke " + state + " at " + pos : "nothing to break");
    }

    private void use(ServerPlayer p, BlockPos pos) {
        Level lv = p.m_9236_();
        BlockState state = lv.m_8055_(pos);
        BlockHitResult hit = hit(pos);
        if (Launcher.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, hit))) say("use canceled");
        else {
            InteractionResult r = state.m_60734_().m_6227_(state, lv, pos, p, InteractionHand.MAIN_HAND, hit);
            say("used " + state + ": " + r);
        }
    }

    /** A player hits another: Forge's attack event first, then the victim takes 1 damage by the attacker. */
    private void attack(ServerPlayer p, ServerPlayer target) {
        if (Launcher.post(new AttackEntityEvent(p, target))) say("attack canceled");
        else hurt(target, new DamageSource(new DamageType("player", java.util.Set.of()), p), 1F);
    }

    /** Damage goes through LivingAttackEvent (canceled: none) and LivingHurtEvent (its amount) before health drops; at 0, LivingDeathEvent. */
    private void hurt(ServerPlayer v, DamageSource s, float amount) {
        String who = v.m_36316_().getName();
        if (Launcher.post(new LivingAttackEvent(v, s, amount))) { say(who + " not hurt (attack canceled)"); return; }
        LivingHurtEvent e = new LivingHurtEvent(v, s, amount);
        if (Launcher.post(e) || e.getAmount() <= 0F) { say(who + " not hurt"); return; }
        // Health drops by the hurt event's amount as it stands, so the armor, enchantment and
        // invulnerability-time reductions that the game applies are skipped, and no
        // LivingDamageEvent follows them.
        v.setHealth(v.m_21223_() - e.getAmount());
        if (v.m_21223_() <= 0F) Launcher.post(new LivingDeathEvent(v, s));
        say(who + " hurt " + e.getAmount() + ", health " + v.m_21223_() + (v.m_6084_() ? "" : " (died)"));
    }
}
