/*
 * Static store shared across drawing code. Both values stay 0 until a draw records them.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * The largest bitmap size the hardware canvas takes, once a hardware accelerated draw has read it.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
