package com.ys.chongdian.component

import android.appwidget.AppWidgetProvider

/**
 * The home-screen widget that WidgetPinHelper asks the launcher to pin; its look is its
 * initial layout.
 */
class WidgetProvider : AppWidgetProvider()
