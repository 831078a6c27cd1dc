/*
 * Names the three ways an imported operator package can be applied.
 */
package com.obbevia.privatechat.data.backup

enum class OperatorImportMode {
    NEW,
    PERSONA_AND_APPEARANCE,
    FULL_REPLACE,
}
