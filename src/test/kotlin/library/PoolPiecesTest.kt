/*
 * Checks pooling pieces. SynchronizedPool is tested for its bound, order and duplicate check, both
 * alone and under two threads. ArrayPool is tested for making and reusing keys, and ArraySizeKey
 * and BitmapKey for equality, hash and text. RefCountedResource is tested for lock and recycle
 * rules with its shared RESOURCE_POOL. The concurrent test fills the pool and races two workers
 * through acquire and release. It then drains the pool and compares what is left with the objects
 * put in.
 */
package library

import android.graphics.Bitmap
import bitmap.pool.ArrayPool
import bitmap.pool.ArraySizeKey
import bitmap.pool.BitmapKey
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pool.SynchronizedPool
import resource.RefCountedResource
import resource.Resource

/** pool/SynchronizedPool, bitmap/pool keys, resource/RefCountedResource. */
@RunWith(RobolectricTestRunner::class)
class PoolPiecesTest {

    @Test
    fun synchronizedPoolIsBoundedLastInFirstOutAndRefusesDuplicates() {
        val pool = SynchronizedPool(2)
        val a = Any(); val b = Any()
        assertTrue(pool.release(a))
        // Releasing an object already held throws instead of storing it twice.
        assertThrows(IllegalStateException::class.java) { pool.release(a) }
        assertTrue(pool.release(b))
        // A full pool answers false and keeps what it had.
        assertFalse("beyond the size", pool.release(Any()))
        // Acquire returns the last one released first; an empty pool gives null.
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun synchronizedPoolKeepsItsObjectsUnderConcurrentUse() {
        val threads = Executors.newFixedThreadPool(2)
        repeat(20) { // unguarded, the pool loses or doubles an object in some rounds
            val pool = SynchronizedPool(64)
            val objects = List(64) { Any() }
            objects.forEach { pool.release(it) }
            // The latch holds both workers until both are submitted, so their loops overlap.
            val start = CountDownLatch(1)
            val runs = List(2) {
                // Each worker releases only what it acquired, so the same 64 objects should remain
                // in the end.
                threads.submit { start.await(); repeat(25_000) { pool.acquire()?.let { o -> pool.release(o) } } }
            }
            start.countDown()
            runs.forEach { it.get(60, TimeUnit.SECONDS) } // a doubled object's second release throws here
            val left = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            // Drains until acquire returns null.
            while (true) left.add(pool.acquire() ?: break)
            assertEquals(objects.toSet(), left.toSet())
        }
        threads.shutdown()
    }

    @Test
    fun keyPoolsMakeTheirKindAndReuseOfferedKeys() {
        // The argument picks the key kind: 0 makes ArraySizeKey, 1 makes BitmapKey.
        val arrays = ArrayPool(0)
        assertTrue(arrays.get() is ArraySizeKey)
        assertTrue(ArrayPool(1).get() is BitmapKey)
        val key = arrays.get()
        // offer hands the key back; the next get reuses it, and the one after makes a new key
        // because the pool is empty again.
        key.offer()
        assertSame(key, arrays.get())
        assertNotSame(key, arrays.get())
    }

    @Test
    fun keyEqualityHashAndText() {
        val pool = ArrayPool(0)
        fun arrayKey(size: Int, cls: Class<*>?) = ArraySizeKey(pool).apply { this.size = size; arrayClass = cls }
        fun bitmapKey(size: Int, cfg: Bitmap.Config?) = BitmapKey(pool).apply { this.size = size; config = cfg }

        val ints = IntArray::class.java
        assertEquals(arrayKey(8, ints), arrayKey(8, ints))
        assertNotEquals(arrayKey(8, ints), arrayKey(8, ByteArray::class.java))
        assertNotEquals(arrayKey(8, ints), arrayKey(9, ints))
        // Hash is size times 31 plus the array class's hash: 8 * 31 = 248, plus IntArray's class
        // hash.
        assertEquals(8 * 31 + ints.hashCode(), arrayKey(8, ints).hashCode())
        assertEquals("Key{size=8array=class [I}", arrayKey(8, ints).toString())

        val argb = Bitmap.Config.ARGB_8888
        assertEquals(bitmapKey(100, null), bitmapKey(100, null))
        assertEquals(bitmapKey(100, argb), bitmapKey(100, argb))
        assertNotEquals(bitmapKey(100, argb), bitmapKey(100, null))
        // Size times 31 plus the config's hash, with 0 for a null config: 100 * 31 = 3100.
        assertEquals(3100, bitmapKey(100, null).hashCode())
        assertEquals(3100 + argb.hashCode(), bitmapKey(100, argb).hashCode())
        assertEquals("[100](ARGB_8888)", bitmapKey(100, argb).toString())
    }

    private class CountingResource : Resource {
        var recycled = 0
        override fun getSize() = 1
        override fun getResourceClass() = String::class.java
        override fun recycle() { recycled++ }
        override fun get() = "value"
    }

    @Test
    fun refCountedResourceRecyclesAfterUnlockOnceAndReturnsToItsPool() {
        // The wrapper comes from the class's shared pool, and the test relies on getting this same
        // object back after it recycles.
        val wrapper = RefCountedResource.RESOURCE_POOL.acquire() as RefCountedResource
        val first = CountingResource()
        wrapper.resource = first
        wrapper.locked = true
        // While locked, recycle only marks the wrapper for recycling.
        wrapper.recycle()
        assertEquals("recycle waits while locked", 0, first.recycled)
        // Unlock then runs the deferred recycle, once.
        wrapper.unlock()
        assertEquals(1, first.recycled)

        // After recycling, the wrapper is back in the shared pool.
        assertSame(wrapper, RefCountedResource.RESOURCE_POOL.acquire())
        val second = CountingResource()
        wrapper.resource = second
        wrapper.locked = true
        wrapper.unlock()
        // Reusing the wrapper with a new resource starts clean: this unlock recycles nothing.
        assertEquals("no recycle left over from the last use", 0, second.recycled)
        // Unlocking when not locked throws.
        assertThrows(IllegalStateException::class.java) { wrapper.unlock() }
        wrapper.recycle()
        assertEquals(1, second.recycled)
        // A second recycle throws and does not recycle the resource again.
        assertThrows(IllegalStateException::class.java) { wrapper.recycle() }
        assertEquals(1, second.recycled)
    }
}
