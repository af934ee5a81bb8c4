package widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseIntArray;

/**
 * Holds transform values read from a view's XML attributes; any attribute absent from the XML
 * leaves its field at the prior value.
 */
public final class ConstraintAttributes {
    public float rotation, rotationX, rotationY, scaleX, scaleY,
            translationX, translationY, translationZ, elevation, radius, radiusDp;
    public int mode;
    public boolean hasRadius;

    /**
     * Maps a styleable index to a case in readAttributes; an unmapped index yields 0, which
     * matches no case and is ignored.
     */
    public static final SparseIntArray attrIndexMap = new SparseIntArray();
    static {
        attrIndexMap.append(6, 1);
        attrIndexMap.append(7, 2);
        attrIndexMap.append(8, 3);
        attrIndexMap.append(4, 4);
        attrIndexMap.append(5, 5);
        attrIndexMap.append(0, 6);
        attrIndexMap.append(1, 7);
        attrIndexMap.append(2, 8);
        attrIndexMap.append(3, 9);
        attrIndexMap.append(9, 10);
        attrIndexMap.append(10, 11);
        attrIndexMap.append(11, 12);
    }

    public final void readAttributes(final Context context, final AttributeSet attributeSet) {
        TypedArray array = context.obtainStyledAttributes(attributeSet, Styleables.TRANSFORM);
        int N = array.getIndexCount();
        // getIndexCount counts only attributes actually set, so unset ones are never visited.
        for (int i = 0; i < N; i++) {
            final int index = array.getIndex(i);
            switch (attrIndexMap.get(index)) {
                case 1:
                    rotation = array.getFloat(index, rotation);
                    break;
                case 2:
                    rotationX = array.getFloat(index, rotationX);
                    break;
                case 3:
                    rotationY = array.getFloat(index, rotationY);
                    break;
                case 4:
                    scaleX = array.getFloat(index, scaleX);
                    break;
                case 5:
                    scaleY = array.getFloat(index, scaleY);
                    break;
                case 6:
                    translationX = array.getDimension(index, translationX);
                    break;
                case 7:
                    translationY = array.getDimension(index, translationY);
                    break;
                case 8:
                    translationZ = array.getDimension(index, translationZ);
                    break;
                case 9:
                    elevation = array.getDimension(index, elevation);
                    break;
                case 10:
                    radius = array.getDimension(index, radius);
                    break;
                case 11:
                    // hasRadius marks that radiusDp came from XML, since a value of 0 alone can't
                    // tell set from unset.
                    hasRadius = true;
                    radiusDp = array.getDimension(index, radiusDp);
                    break;
                case 12:
                    mode = ResourceLookup.getId(array, index, mode);
                    break;
            }
        }
        // Recycled once after the loop; the array must not be read afterwards.
        array.recycle();
    }
}
