package pool;

/**
 * Settings handed to a ResolverBundle, which only keeps them.
 */
public class Settings {
}
