// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, a standalone
// Google jar no registry serves): the result type of a failed initialization.
package com.google.android.youtube.player;

/**
 * Why a player could not be initialized. The stand-in's initialization does not fail once it has
 * a key, so it names no reason.
 */
public enum YouTubeInitializationResult {
}
