// Stand-in for Jade IPluginConfig: only what Utopia calls.
package snownee.jade.api.config;

/** Jade's per-plugin options (Utopia reads none). */
public interface IPluginConfig {
}
