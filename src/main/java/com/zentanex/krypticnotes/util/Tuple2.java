package com.zentanex.krypticnotes.util;

/**
 * An immutable pair of two values.
 */
public record Tuple2<A, B>(A first, B second) {
}
