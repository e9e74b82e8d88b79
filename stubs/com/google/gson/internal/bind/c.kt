// Stand-in for Gson's shortened type adapter holder: z is the JSON tree adapter, writing through JsonOutput.
package com.google.gson.internal.bind

import java.io.IOException
import unnamed.JsonOutput
import unnamed.JsonValue

class c {
    companion object {
        @JvmField val z = JsonTreeAdapter()
    }
}

class JsonTreeAdapter {
    @Throws(IOException::class)
    fun c(out: JsonOutput, value: JsonValue?) = out.write(value)
}
