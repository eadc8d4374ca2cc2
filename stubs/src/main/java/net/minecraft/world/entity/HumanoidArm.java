// Stand-in for Minecraft HumanoidArm: only what Utopia calls.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
