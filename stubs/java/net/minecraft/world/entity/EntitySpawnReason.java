// Stand-in for the game's spawn reasons.
package net.minecraft.world.entity;

public enum EntitySpawnReason { COMMAND }
