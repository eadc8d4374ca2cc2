// Console launcher (host, not a stand-in): the lines that move players, hand them items and act on blocks.
package host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** tp, give, hold, place, break, use: place, break and right-click go through Forge's event first and happen only if it is not canceled. */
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
            default -> throw new Launcher.Usage(w[0]);
        }
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos((int) Math.floor(num(w[at])), (int) Math.floor(num(w[at + 1])), (int) Math.floor(num(w[at + 2])));
    }

    private static ResourceLocation id(String s) { return s.contains(":") ? new ResourceLocation(s) : new ResourceLocation("minecraft", s); }

    private static ItemStack stack(String[] w) {
        Item item = BuiltInRegistries.ITEM.m_7745_(id(w[2]));
        if (item == null || item == Items.f_41852_) throw new Launcher.Usage("no item " + w[2]);
        return new ItemStack(item, w.length > 3 ? Integer.parseInt(w[3]) : 1);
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
        if (Launcher.post(new BlockEvent.EntityPlaceEvent(lv, pos, state, lv.m_8055_(pos.m_121945_(Direction.DOWN)), p))) say("place canceled");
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
}
