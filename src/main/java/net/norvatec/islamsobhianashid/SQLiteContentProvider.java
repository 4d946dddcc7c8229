/*
 * Abstract ContentProvider base holding only a per-thread transaction flag.
 */
package net.norvatec.islamsobhianashid;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
