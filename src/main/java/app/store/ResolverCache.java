package app.store;

/**
 * The cache a ResolverBundle carries; the bundle only keeps it.
 */
public class ResolverCache {
}
