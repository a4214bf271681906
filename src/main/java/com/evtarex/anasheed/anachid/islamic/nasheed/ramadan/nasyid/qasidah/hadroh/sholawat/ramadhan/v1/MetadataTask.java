package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.os.AsyncTask;

/**
 * A track-info task. A screen keeps the one that runs in a field of this type, to cancel it; its
 * parameter is a stream URL, an asset's file descriptor or a file URL, by the task.
 */
public abstract class MetadataTask<Result> extends AsyncTask<Object, Void, Result> {
}
