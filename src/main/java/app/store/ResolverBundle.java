/*
 * Holds together a list of items, a resolver cache, settings and the platform content resolver,
 * each set once in the constructor and exposed as a final field.
 */
package app.store;

import pool.Settings;

import android.content.ContentResolver;

import java.util.ArrayList;

public final class ResolverBundle {
    public final ResolverCache cache;
    public final ContentResolver contentResolver;
    public final ArrayList items;
    public final Settings settings;

    public ResolverBundle(ArrayList items, ResolverCache cache, Settings settings, ContentResolver contentResolver) {
        this.cache = cache;
        this.settings = settings;
        this.contentResolver = contentResolver;
        this.items = items;
    }
}
