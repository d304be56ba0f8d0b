// Stand-in for the usage analytics service, which can't be had here: prepare() sets nothing up and
// nothing is sent anywhere.
package com.valsara.netfm

import android.content.Context

class UsageAnalytics(context: Context) {
    fun prepare() {}
}
