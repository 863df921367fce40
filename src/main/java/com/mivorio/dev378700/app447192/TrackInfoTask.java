package com.mivorio.dev378700.app447192;

import android.os.AsyncTask;

/**
 * A track-info fetch: the stream status of a live stream or the tags of a file. Screens keep the
 * running one so they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
