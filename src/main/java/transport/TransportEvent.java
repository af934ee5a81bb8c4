/*
 * Holds an event payload with optional product data as a value whose equality, hash and text form
 * cover the payload, the fixed default priority and the product data.
 */
package transport;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.ProductData;

/**
 * Priority is always Priority.DEFAULT, so equality and hash depend only on payload and
 * productData. productData may be null (an event without product data).
 */
public final class TransportEvent {
    public final Object payload;
    public final ProductData productData;

    public TransportEvent(Object payload, ProductData productData) {
        this.payload = payload;
        this.productData = productData;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof TransportEvent) {
            TransportEvent that = (TransportEvent) o;
            // payload is dereferenced here and in hashCode, so it must be non-null.
            return payload.equals(that.payload) && Priority.DEFAULT.equals(Priority.DEFAULT)
                    && (productData == null ? that.productData == null : productData.equals(that.productData));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int h$ = 1;
        // Each slot multiplies by 1000003 and then XORs a field hash; this first slot XORs
        // nothing.
        h$ *= 1000003;
        h$ *= 1000003;
        h$ ^= payload.hashCode();
        h$ *= 1000003;
        h$ ^= Priority.DEFAULT.hashCode();
        h$ *= 1000003;
        h$ ^= (productData == null) ? 0 : productData.hashCode();
        return h$;
    }

    @Override
    public final String toString() {
        // The code field is always printed as the literal null.
        return "Event{code=" + null + ", payload=" + payload + ", priority=" + Priority.DEFAULT + ", productData=" + productData + "}";
    }
}
