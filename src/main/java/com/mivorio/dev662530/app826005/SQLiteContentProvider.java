/*
 * Abstract content provider base that keeps a separate Boolean transaction flag for each thread.
 */
package com.mivorio.dev662530.app826005;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
