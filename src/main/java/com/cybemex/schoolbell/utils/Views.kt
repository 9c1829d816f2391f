/*
 * Sets SeekBar progress, animated on API 24 (N) and later, where that overload exists.
 */
package com.cybemex.schoolbell.utils

import android.os.Build
import android.widget.SeekBar

fun SeekBar.animateProgress(progress: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        this.setProgress(progress, true)
    } else {
        this.progress = progress
    }
}
