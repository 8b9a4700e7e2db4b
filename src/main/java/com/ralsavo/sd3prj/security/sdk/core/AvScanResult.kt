package com.ralsavo.sd3prj.security.sdk.core

data class AvScanResult(val avScanFile: AvScanFile, val avScanType: AvScanType, val malwareName: String?, val scannedTime: Long): Comparable<AvScanResult> {

    /**
     * Anything other than CLEAN or WHITE counts as malware, SUSPICIOUS included.
     */
    fun isMalware(): Boolean {
        return avScanType.id != AvScanType.CLEAN.id && avScanType.id != AvScanType.WHITE.id
    }

    override fun equals(other: Any?): Boolean {
        // Results are identified by their file only
        return other is AvScanResult && other.avScanFile == avScanFile
    }

    override fun hashCode(): Int {
        return avScanFile.hashCode()
    }

    /**
     * Results flagged as malware sort ahead of the rest; when this one is not malware and the
     * other is, it sorts after; otherwise, two malware results included, file order decides.
     */
    override fun compareTo(other: AvScanResult): Int {
        return if (this.isMalware() && !other.isMalware()) {
            -1
        } else if (other.isMalware() && !this.isMalware()) {
            1
        } else {
            avScanFile.compareTo(other.avScanFile)
        }
    }
}
