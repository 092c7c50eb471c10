/*
 * Declares an empty interface with no methods in this package.
 */
package com.sylarix.cidertv.utils;

public interface WebAPiInterface {
}
