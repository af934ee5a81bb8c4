/*
 * Holds the view transform values (rotations, scales, pivot, translations, elevation and a pivot
 * target id) read from XML layout attributes. readAttributes walks only the attributes present in
 * the set, routes each styleable index through attrIndexMap to a field, and leaves the others at
 * their defaults.
 */
package widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import androidx.constraintlayout.widget.R;

public final class ConstraintAttributes {
    /**
     * Defaults used when an attribute is absent: scales 1, pivots NaN, the rest 0.
     */
    public float rotation, rotationX, rotationY, scaleX = 1f, scaleY = 1f,
            transformPivotX = Float.NaN, transformPivotY = Float.NaN,
            translationX, translationY, translationZ, elevation;
    // -1: no view given as pivot target.
    public int transformPivotTarget = -1;
    public boolean applyElevation;

    /**
     * Maps a styleable index to a case in readAttributes; an unmapped index yields 0, which
     * matches no case and is ignored. The indices are positions in R.styleable.Transform (attrs
     * sorted by id): 0-1 transformPivotX/Y, 2-3 translationX/Y, 4-5 scaleX/Y, 6-8 rotation,
     * rotationX, rotationY, 9 translationZ, 10 elevation, 11 transformPivotTarget.
     */
    public static final SparseIntArray attrIndexMap = new SparseIntArray();
    static {
        // Keys are styleable indices and values are case numbers; for example, index 6 (rotation)
        // maps to case 1 and index 0 (transformPivotX) maps to case 6.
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
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.Transform);
        // getIndexCount counts only attributes actually given, and getIndex returns each one's
        // styleable index, so unset attributes are never visited.
        int N = array.getIndexCount();
        for (int i = 0; i < N; i++) {
            final int index = array.getIndex(i);
            switch (attrIndexMap.get(index)) {
                case 1:
                    // The current field value is passed as the fallback, so a value that is not
                    // defined keeps the field unchanged.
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
                    // Pivots and translations use getDimension, which converts units such as dp
                    // into pixels, unlike the plain floats used for rotation and scale.
                    transformPivotX = array.getDimension(index, transformPivotX);
                    break;
                case 7:
                    transformPivotY = array.getDimension(index, transformPivotY);
                    break;
                case 8:
                    translationX = array.getDimension(index, translationX);
                    break;
                case 9:
                    translationY = array.getDimension(index, translationY);
                    break;
                case 10:
                    translationZ = array.getDimension(index, translationZ);
                    break;
                case 11:
                    // applyElevation marks that elevation came from XML, since a value of 0 alone
                    // can't tell set from unset.
                    applyElevation = true;
                    elevation = array.getDimension(index, elevation);
                    break;
                case 12:
                    transformPivotTarget = ResourceLookup.getId(array, index, transformPivotTarget);
                    break;
            }
        }
        // recycle must come after the last read, since the array may not be used once recycled.
        array.recycle();
    }
}
