/*
 * Fixed request body built from nested inner classes, all values hard-coded except cv; Param is
 * created inside Req, so each inner object stays bound to its enclosing TestData.
 */
package com.selnerio.app.musicdownloader.model

class TestData{

    val req=Req()
    val comm=Comm()
    inner class Req {
        val module = "vkey.GetVkeyServer"
        val method = "CgiGetVkey"
        val param = Param()
    }
    inner class Param {
        val guid = "637559768"
        val songmid = arrayOf("003kiQ2f3jYbMi")
        val songtype = arrayOf(0)
        val loginflag:Int = 1
        val platform = "20"
        val uin = "0"
    }
    inner class Comm {
        var cv:Int=0
        val uin = "0"
        val format = "json"
        val ct:Int = 24
    }
}
