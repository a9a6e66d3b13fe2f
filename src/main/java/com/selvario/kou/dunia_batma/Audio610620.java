package com.selvario.kou.dunia_batma;

/**
 * The screen whose track-info helpers (Audio610620_TrackResponseListener and its three siblings)
 * are those of Audio610621: it is that screen, with its playlist, controls and track info.
 */
public class Audio610620 extends Audio610621 {
}
