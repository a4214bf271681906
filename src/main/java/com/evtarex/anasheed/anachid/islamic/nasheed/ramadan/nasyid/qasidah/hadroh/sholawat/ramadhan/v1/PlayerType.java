package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * How the player plays the tracks: STREAM plays each from where it is, an asset or a URL.
 */
public enum PlayerType { STREAM }
