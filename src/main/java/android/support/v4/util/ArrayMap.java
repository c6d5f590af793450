package android.support.v4.util;

/**
 * SimpleArrayMap locks its shared array caches on this class.
 */
public class ArrayMap {
}
