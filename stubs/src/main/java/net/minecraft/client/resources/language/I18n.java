// Stand-in for Minecraft I18n: only what Utopia calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/** Client-side translation lookups in the loaded language. */
public final class I18n {
    private I18n() {}

    public static boolean m_118936_(String key) { return Language.m_128107_().has(key); }

    public static String m_118938_(String key, Object... args) {
        String pattern = Language.m_128107_().getOrDefault(key, key);
        try {
            // With no arguments the pattern is returned unformatted, whereas Minecraft always
            // formats it.
            return args.length == 0 ? pattern : String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
