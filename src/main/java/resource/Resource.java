package resource;

/**
 * A resource that knows its size and class and can be recycled once it is no longer used.
 */
public interface Resource {

    int getSize();

    Class getResourceClass();

    void recycle();

    Object get();
}
