/*
 * Runs once per process start, passing the application context to RateDialog.with.
 */
package com.cybemex.schoolbell

import android.app.Application
import com.cybemex.schoolbell.custom.RateDialog

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        RateDialog.with(this)
    }
}
