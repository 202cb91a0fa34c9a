package com.norvozo.google_cast

import com.google.android.gms.cast.framework.CastOptions as b_2
import com.google.android.gms.cast.framework.OptionsProvider
import android.content.Context
import com.google.android.gms.cast.framework.SessionProvider as e_2

class GoogleCastOptionsProvider : OptionsProvider {

    companion object {
        // Must be assigned before getCastOptions is called.
        lateinit var options: b_2

        @JvmField
        var initialized = false
    }

    override fun getCastOptions(context: Context): b_2 {
        // Reading options before it is assigned throws UninitializedPropertyAccessException;
        // initialized is never checked here.
        return options
    }

    override fun getAdditionalSessionProviders(context: Context): MutableList<e_2>? = null
}
