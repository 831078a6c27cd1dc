package com.obbevia.privatechat.data.backup

import java.io.InputStream

/**
 * Where a writer takes one media file from: [item] places it in the package, [open] opens a fresh
 * stream of its bytes each time it is called.
 */
class BackupMediaSource(
    val item: BackupMediaItem,
    val open: () -> InputStream,
)
