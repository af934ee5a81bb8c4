package factorypool;

import factories.PoolObjectFactory;

public final class Pools {

    private Pools() {
    }

    /**
     * A thread-safe pool of up to size objects. acquire() falls back to the factory when the pool
     * is empty; a Releasable's verifier is cleared when it is handed out and set when it is
     * released.
     */
    public static ResourcePool create(int size, PoolObjectFactory factory) {
        return new FactoryPool(size, factory);
    }

    private static final class FactoryPool implements ResourcePool {
        private final androidx.core.util.Pools.SynchronizedPool pool;
        private final PoolObjectFactory factory;

        FactoryPool(int size, PoolObjectFactory factory) {
            this.pool = new androidx.core.util.Pools.SynchronizedPool(size);
            this.factory = factory;
        }

        @Override
        public Object acquire() {
            Object result = this.pool.acquire();
            if (result == null) {
                result = this.factory.create();
            }
            if (result instanceof Releasable) {
                ((Releasable) result).getVerifier().setRecycled(false);
            }
            return result;
        }

        @Override
        public boolean release(Object instance) {
            if (instance instanceof Releasable) {
                ((Releasable) instance).getVerifier().setRecycled(true);
            }
            return this.pool.release(instance);
        }
    }
}
