// Stand-in for Minecraft MobEffectInstance: only what Utopia calls.
package net.minecraft.world.effect;

/** An effect on an entity for a number of ticks. */
public class MobEffectInstance {
    private final MobEffect effect;
    private final int amplifier;
    private int duration;

    /**
     * ambient and visible are dropped; Minecraft keeps both for particle display.
     */
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffect getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    /** One tick less; true when it has run out. */
    public boolean tick() { return --duration <= 0; }

    @Override public String toString() { return effect + " x" + (amplifier + 1) + ", " + duration + " ticks"; }
}
