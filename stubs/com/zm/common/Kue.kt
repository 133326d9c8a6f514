// Stand-in for the maker's framework class com.zm.common.Kue, which no registry serves: it holds
// the application's Context, set once by the Application class.
package com.zm.common

import android.content.Context

class Kue(val context: Context) {
    companion object {
        lateinit var kue: Kue
    }
}
