// Stand-in for Minecraft UuidArgument: only what Utopia calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A UUID written with dashes (8-4-4-4-12 hex). */
public class UuidArgument implements ArgumentType<UUID> {
    private static final Pattern UUID_TEXT = Pattern.compile("^([-0-9a-fA-F]+)");

    public static UuidArgument m_113850_() { return new UuidArgument(); }

    public static UUID m_113853_(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        Matcher m = UUID_TEXT.matcher(reader.getRemaining());
        if (m.find()) {
            try {
                UUID uuid = UUID.fromString(m.group(1));
                reader.setCursor(reader.getCursor() + m.group(1).length());
                return uuid;
            } catch (IllegalArgumentException ignored) {
                // falls through to the error below
            }
        }
        throw CommandSyntaxException.at(reader, "Invalid UUID");
    }
}
