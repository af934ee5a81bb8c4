/*
 * Checks small value classes. ShadowPainter derives three gradient colours from one shadow colour.
 * Encoding and TransportEvent are checked for equals, hashCode and toString, and PriorityMapping
 * for its two-way map between Priority and int. Hash expectations are rebuilt field by field with
 * the 1000003 multiplier and xor, so a change in fields or their order fails the match.
 */
package library

import com.google.android.datatransport.Priority
import com.google.android.datatransport.ProductData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import priority.PriorityMapping
import shadow.ShadowPainter
import transport.Encoding
import transport.TransportEvent

/** shadow/ShadowPainter colours, transport values and priority/PriorityMapping. */
@RunWith(RobolectricTestRunner::class)
class ValuePiecesTest {

    @Test
    fun shadowColoursFadeFromTheShadowColour() {
        // A new painter starts from opaque black, so its colours carry black's RGB.
        val painter = ShadowPainter()
        // Alphas 68 (0x44), 20 (0x14) and 0 over the colour's own RGB; opaque black at first.
        assertEquals(0x44000000, painter.startColor)
        assertEquals(0x14000000, painter.midColor)
        assertEquals(0, painter.endColor)
        // The stroke paint has no colour yet.
        assertEquals(0, painter.strokePaint.color)
        // Only the RGB of the given colour is kept; its FF alpha is replaced by the three fixed
        // alphas.
        painter.updateColors(0xFF336699.toInt())
        assertEquals(0x44336699, painter.startColor)
        assertEquals(0x14336699, painter.midColor)
        assertEquals(0x00336699, painter.endColor)
        // The fill paint takes the start colour.
        assertEquals(painter.startColor, painter.fillPaint.color)
    }

    @Test
    fun encodingEqualityHashAndText() {
        assertEquals(Encoding("json"), Encoding("json"))
        assertNotEquals(Encoding("json"), Encoding("proto"))
        // 1000003 xor the name's hash.
        assertEquals(1000003 xor "json".hashCode(), Encoding("json").hashCode())
        assertEquals("Encoding{name=\"json\"}", Encoding("json").toString())
    }

    @Test
    fun transportEventEqualityHashAndText() {
        val product = ProductData.withProductId(7)
        val event = TransportEvent("payload", product)
        assertEquals(event, TransportEvent("payload", ProductData.withProductId(7)))
        assertNotEquals(event, TransportEvent("other", product))
        assertNotEquals(event, TransportEvent("payload", ProductData.withProductId(8)))
        // Null product data differs from any set value, while two nulls are equal.
        assertNotEquals(event, TransportEvent("payload", null))
        assertEquals(TransportEvent("payload", null), TransportEvent("payload", null))

        val m = 1000003
        // Starts at 1000003 * 1000003, the step for the null code, then folds in payload,
        // Priority.DEFAULT and product data (0 for null), multiplying by 1000003 between xors.
        fun hash(payload: Any, pd: Any?) = ((((m * m) xor payload.hashCode()) * m xor Priority.DEFAULT.hashCode()) * m) xor (pd?.hashCode() ?: 0)
        assertEquals(hash("payload", product), event.hashCode())
        assertEquals(hash("payload", null), TransportEvent("payload", null).hashCode())
        assertEquals("Event{code=null, payload=payload, priority=DEFAULT, productData=$product}", event.toString())
    }

    @Test
    fun priorityMappingRoundTrips() {
        assertEquals(0, PriorityMapping.getValue(Priority.DEFAULT))
        assertEquals(1, PriorityMapping.getValue(Priority.VERY_LOW))
        assertEquals(2, PriorityMapping.getValue(Priority.HIGHEST))
        // Every Priority maps to an int and back to itself.
        for (p in Priority.values()) assertEquals(p, PriorityMapping.getPriority(PriorityMapping.getValue(p)))
        // 3 maps to no priority and throws, naming the value.
        val e = assertThrows(IllegalArgumentException::class.java) { PriorityMapping.getPriority(3) }
        assertEquals("Unknown Priority for value 3", e.message)
    }
}
