/*
 * Adding a constant before STREAM would change the ordinal that the screens send.
 */
package com.selvario.kou.dunia_batma;

/**
 * How the player gets its audio. Only streaming exists: the screens send its ordinal (0) as the
 * PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
