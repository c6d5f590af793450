package android.support.v4.f;

/**
 * SimpleArrayMap locks its shared array caches on this class.
 */
public class ArrayMap {
}
