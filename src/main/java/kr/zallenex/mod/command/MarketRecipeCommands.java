/*
 * Works out a candidate base price for a crafted item from the market prices of its inputs. On the
 * command thread, only recipes whose class is exactly ShapedRecipe or ShapelessRecipe are
 * accepted. Each input must have a single item option that the market supports, and matching
 * inputs are counted under their OreBalance price id. A db task then refuses outputs that already
 * have a base, quotes each input group and computes ceil(sum / output count) + processing. It
 * audits the result with its evidence but does not set it as a price. The sign of the returned
 * long selects the message: positive for a candidate, negative when a base already exists, zero
 * when it can't be priced.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.market.Market;
import kr.zallenex.core.market.MarketService;
import kr.zallenex.core.market.OreBalance;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/** Admin command that derives a candidate base price for a crafted item from its recipe inputs. */
public final class MarketRecipeCommands {
    private MarketRecipeCommands() {}

    /// /제작기준가 <제작법> <개당가공비> — sums the market quotes of a plain crafting
    /// recipe's inputs, divides by the output count (rounded up), adds the per-item
    /// processing cost and records the result in the audit log. Items that already
    /// have a base price are refused.
    static LiteralArgumentBuilder<CommandSourceStack> candidate() {
        return Commands.m_82127_("제작기준가")
            .then(Commands.m_82129_("제작법", ResourceLocationArgument.m_106984_())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82957_(
                    context.getSource().m_81377_().m_129894_().m_44073_(), builder))
                .then(Commands.m_82129_("개당가공비", LongArgumentType.longArg(0))
                    .executes(context -> {
                        CommandSourceStack src = context.getSource();
                        ResourceLocation id = ResourceLocationArgument.m_107011_(context, "제작법");
                        long processing = LongArgumentType.getLong(context, "개당가공비");
                        // An unknown recipe id becomes null through orElse and is refused by the
                        // next check.
                        Recipe<?> recipe = src.m_81377_().m_129894_().m_44043_(id).orElse(null);
                        // Comparing classes exactly refuses subclasses and every other recipe
                        // type.
                        if (recipe == null || recipe.getClass() != ShapedRecipe.class
                            && recipe.getClass() != ShapelessRecipe.class) {
                            Msg.error(src, "utopia.admin.market.recipe_unverified");
                            return 0;
                        }
                        ItemStack output = recipe.m_8043_(src.m_81377_().m_206579_());
                        if (output.m_41619_() || output.m_41782_()) {
                            // Every structural refusal shares the same unverified key, so the
                            // message does not say which check failed.
                            Msg.error(src, "utopia.admin.market.recipe_unverified");
                            return 0;
                        }
                        // The insertion-ordered map keeps the evidence in slot order. Each
                        // occurrence adds 1, so three slots of the same item give item×3.
                        Map<String, Integer> inputs = new LinkedHashMap<>();
                        for (Ingredient ingredient : recipe.m_7527_()) {
                            // Slots that match this check are skipped rather than counted.
                            if (ingredient.m_43947_()) continue;
                            ItemStack[] options = ingredient.m_43908_();
                            // An ingredient that accepts more than one stack has no single price,
                            // so the whole recipe is refused.
                            if (options.length != 1 || options[0].m_41782_() || options[0].m_41720_().m_41470_()) {
                                Msg.error(src, "utopia.admin.market.recipe_unverified");
                                return 0;
                            }
                            String key = BuiltInRegistries.f_257033_.m_7981_(options[0].m_41720_()).toString();
                            if (!Market.supportsItem(key)) {
                                Msg.error(src, "utopia.admin.market.recipe_unavailable");
                                return 0;
                            }
                            // The supported check uses the real item id, but counting uses the
                            // price id, so inputs that share a price id merge into one entry.
                            key = OreBalance.priceId(key);
                            inputs.merge(key, 1, Integer::sum);
                        }
                        // A recipe whose slots were all skipped has nothing to price.
                        if (inputs.isEmpty()) {
                            Msg.error(src, "utopia.admin.market.recipe_unverified");
                            return 0;
                        }
                        String outputItemId = BuiltInRegistries.f_257033_.m_7981_(output.m_41720_()).toString();
                        if (!Market.supportsItem(outputItemId)) {
                            Msg.error(src, "utopia.admin.market.recipe_unavailable");
                            return 0;
                        }
                        String outputId = OreBalance.priceId(outputItemId);
                        // The output count divides the input cost. For example, inputs totalling
                        // 10 with a count of 4 give ceil(2.5) = 3, and a processing cost of 2
                        // makes the candidate 5.
                        int count = output.m_41613_();
                        UtopiaServer u = UtopiaServer.get();
                        u.db().submit(c -> {
                            // Checked inside the db task, so the test reflects the stored row when
                            // the task runs; -1 marks an output that already has a base.
                            if (Market.rawBase(c, outputId) > 0L) return -1L;
                            BigDecimal sum = BigDecimal.ZERO;
                            StringBuilder evidence = new StringBuilder();
                            for (var input : inputs.entrySet()) {
                                // Each price id is quoted for its whole quantity in one call. A
                                // missing or non-positive quote returns 0 with no audit entry.
                                MarketService.Quote quote = MarketService.quote(
                                    c, null, input.getKey(), input.getValue(), true, null, 0L, null);
                                if (quote == null || quote.total() <= 0L) return 0L;
                                sum = sum.add(BigDecimal.valueOf(quote.total()));
                                evidence.append(input.getKey()).append('×').append(input.getValue())
                                    .append('=').append(quote.total())
                                    .append(" v").append(quote.version()).append("; ");
                            }
                            long seed;
                            try {
                                // BigDecimal keeps the sum from overflowing, and longValueExact
                                // throws when the candidate is beyond long range, which is mapped
                                // to 0.
                                seed = sum.divide(BigDecimal.valueOf(count), 0, RoundingMode.CEILING)
                                    .add(BigDecimal.valueOf(processing))
                                    .longValueExact();
                            } catch (ArithmeticException e) {
                                return 0L;
                            }
                            // The evidence lists each input's quote and version next to the
                            // recipe, output count and processing cost.
                            AuditLog.record(c, System.currentTimeMillis(), null, src.m_81368_(),
                                "market.recipe_candidate", outputId, "recipe=" + id
                                    + " output=" + count + " processing=" + processing
                                    + " candidate=" + seed + " inputs=" + evidence);
                            return seed;
                        }).thenAcceptAsync(seed -> {
                            if (seed > 0L)
                                Msg.ok(src, "utopia.admin.market.recipe_candidate", outputId, seed);
                            else Msg.error(src, seed < 0L
                                ? "utopia.admin.market.recipe_registered"
                                : "utopia.admin.market.recipe_unavailable");
                        }, src.m_81377_());
                        return 1;
                    })));
    }
}
