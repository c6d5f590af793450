/*
 * Declares an empty public class with no fields or methods.
 */
package com.core;

public class BqlRTCTimer {
}
