/*
 * Maps USB vendor and product id pairs to known terminal models and their buffer sizes.
 */
package com.example.pbfaisinoterminaldriver.enums

enum class ESupportedDevices(var vid: Int, var pid: Int, val maxBuffer: Int) {
    V37(vid = 0x2F5A, pid = 0x01, 4096),
    P8(vid = 0xE8D, pid = 0x2006, 32768),
    P8_2(vid = 0xE8D, pid = 0x2000, 32768),
    P8_MTK(vid = 0xE8D, pid = 0x2012, 32768),
    P8_ALT(vid = 0xE6D, pid = 0x2000, 32768),
    P8_NEW_FIRMWARE(vid = 0x1782, pid = 0x5D30, maxBuffer = 32768),
    P8_NEW_FIRMWARE_2(vid = 0x1782, pid = 0x5D32, maxBuffer = 32768),
    P8_TMS(vid = 0x1782, pid = 0x07D8, maxBuffer = 32768),
    P8_TMS2(vid = 0x1782, pid = 0x2008, maxBuffer = 32768),
    P8_TELPO(vid = 0x177A, pid = 0x2008, maxBuffer = 32768),
    UNKNOWN(vid = 0, pid = 0, maxBuffer = 4096);

    companion object {
        @JvmStatic
        fun from(vid: Int, pid: Int): ESupportedDevices {
            return entries.firstOrNull {
                it.vid == vid && it.pid == pid
            } ?: UNKNOWN.apply {
                this.vid = vid
                this.pid = pid
            }
        }
    }
}
