/*
 * Supplies the Cast framework with options kept in a companion object. Other code sets the
 * CastOptions once, and the framework reads them back through getCastOptions.
 */
package com.norvozo.google_cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class GoogleCastOptionsProvider : OptionsProvider {

    companion object {
        // Must be assigned before getCastOptions is called.
        lateinit var options: CastOptions

        @JvmField
        var initialized = false
    }

    override fun getCastOptions(context: Context): CastOptions {
        // options is lateinit, so reading it before it has been assigned throws
        // UninitializedPropertyAccessException.
        return options
    }

    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? = null
}
