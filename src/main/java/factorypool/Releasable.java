package factorypool;

/**
 * An object kept in a pool made by Pools.create; its verifier tells whether it is in the pool.
 */
public interface Releasable {

    StateVerifier getVerifier();
}
