package com.selvario.kou.dunia_batma;

/**
 * The screen whose track-info helpers (Audio610624_TrackResponseListener and its three siblings)
 * are closest to those of Audio610628: it is that screen, with its playlist, controls and track
 * info.
 */
public class Audio610624 extends Audio610628 {
}
