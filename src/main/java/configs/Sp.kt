package configs

import android.content.Context
import android.content.SharedPreferences
import com.zm.common.Kue

/**
 * The app's shared preferences, where downloads and pending launches are recorded.
 */
fun Kue.getSp(): SharedPreferences = context.getSharedPreferences("configs", Context.MODE_PRIVATE)
