package net.norvatec.islamsobhianashid;

/**
 * What a tap on a remote episode does: stream it, or download it first and play it when the
 * download is done. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
