/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.ralvelor.taguard;

public class SmartPosterRecordUtil {
}
