/*
 * Base loader that keeps a BzAPIException beside its result: a subclass records a failure with
 * setException, and the loader's users read it back with getException.
 */
package com.evrinor.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.evrinor.android.api.BzAPIException;

public abstract class BzAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

    private BzAPIException mException;

    BzAsyncTaskLoader(Context context) {
        super(context);
    }

    public BzAPIException getException() {
        return mException;
    }

    void setException(BzAPIException exception) {
        mException = exception;
    }
}
