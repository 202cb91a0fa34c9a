package com.norvozo.google_cast

import C3.b_2
import android.content.Context
import com.google.android.gms.internal.cast.e_2

class GoogleCastOptionsProvider {

    companion object {
        // Must be assigned before getCastOptions is called.
        lateinit var options: b_2

        @JvmField
        var initialized = false
    }

    fun getCastOptions(context: Context): b_2 {
        // Reading options before it is assigned throws UninitializedPropertyAccessException;
        // initialized is never checked here.
        return options
    }

    fun getAdditionalSessionProviders(context: Context): MutableList<e_2>? = null
}
