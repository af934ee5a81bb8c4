package widget.layout;

import android.content.res.TypedArray;

public final class ResourceLookup {

    private ResourceLookup() {
    }

    /**
     * The id a view reference attribute names: a resource reference (@id/...) gives its id;
     * otherwise, when def is -1, an integer value is taken as the id itself.
     */
    public static int getId(TypedArray a, int index, int def) {
        int id = a.getResourceId(index, def);
        if (id == -1) {
            id = a.getInt(index, -1);
        }
        return id;
    }
}
