/*
 * Stand-in for the push SDK's Application base class, which can't be had here: a plain
 * Application, with no push registration.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.Application;

public class AirBopApplication extends Application {
}
