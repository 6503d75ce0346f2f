/*
 * Abstract ContentProvider base holding a per-thread Boolean in a ThreadLocal field.
 */
package com.mivorio.dev396765.app378077;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
