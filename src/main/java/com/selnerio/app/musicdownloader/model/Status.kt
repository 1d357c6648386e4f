/*
 * Nested, null-defaulted holder shaped like a response body; reaching Data needs null checks on
 * req and data.
 */
package com.selnerio.app.musicdownloader.model

class Status {
    var req:Req?=null
    inner class Req{
        var data:Data?=null
        inner class Data{
            val sip=arrayOf<String>()
            val thirdip=arrayOf<String>()
            val testfilewifi=""
            val testfile2g=""
            var expiration=0
        }
    }

}
