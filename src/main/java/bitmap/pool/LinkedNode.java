/*
 * Circular list node holding a key and its values; a new node points to itself both ways.
 */
package bitmap.pool;

import java.util.ArrayList;

public final class LinkedNode {
    public LinkedNode next = this;
    public LinkedNode prev = this;
    public final Object key;
    public ArrayList values;

    public LinkedNode(Key key) {
        this.key = key;
    }


}
