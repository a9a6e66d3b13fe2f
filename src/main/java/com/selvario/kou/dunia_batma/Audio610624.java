package com.selvario.kou.dunia_batma;

/**
 * The screen whose track-info helpers (Audio610624$16..$19) are closest to those of Audio610628:
 * it is that screen, with its playlist, controls and track info.
 */
public class Audio610624 extends Audio610628 {
}
