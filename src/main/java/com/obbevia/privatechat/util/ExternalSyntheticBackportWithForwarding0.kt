/*
 * Declares an empty public class with no members or state.
 */
package com.obbevia.privatechat.util

public class ExternalSyntheticBackportWithForwarding0 {
}
