/*
 * Declares an interface that has no methods, constants or type parameters.
 */
package com.dalnonor.wish.cache;

public interface IOCache {
}
