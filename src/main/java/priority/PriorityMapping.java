/*
 * Two-way mapping between datatransport Priority values and the integers 0 to 2, built once in a
 * static block. A HashMap holds Priority to int, and the inverse SparseArray is filled from it.
 * Both lookups throw instead of returning null.
 */
package priority;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;
import java.util.Set;

public abstract class PriorityMapping {

    public static final SparseArray priorityByValue;
    public static final HashMap valueByPriority;

    static {
        priorityByValue = new SparseArray();
        valueByPriority = new HashMap();

        valueByPriority.put(Priority.DEFAULT, Integer.valueOf(0));
        valueByPriority.put(Priority.VERY_LOW, Integer.valueOf(1));
        valueByPriority.put(Priority.HIGHEST, Integer.valueOf(2));

        // HashMap iteration order is unspecified, but SparseArray.append falls back to put when a
        // key arrives out of order, so the inverse stays sorted.
        for (Priority next : (Set<Priority>) valueByPriority.keySet()) {
            priorityByValue.append(((Integer) valueByPriority.get(next)).intValue(), next);
        }

    }


    public static int getValue(Priority priority) {
        Integer value = (Integer) valueByPriority.get(priority);
        if (value == null) {
            throw new IllegalStateException(
                    "PriorityMapping is missing known Priority value " + priority);
        }

        return value.intValue();
    }

    public static Priority getPriority(int value) {
        Priority priority = (Priority) priorityByValue.get(value);
        // Example: getPriority(1) returns VERY_LOW, while 3 or -1 throw IllegalArgumentException.
        if (priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value "
                    + value);
        }

        return priority;
    }


}
