package com.ralsavo.sd3prj.security.sdk.core

/**
 * Abstraction of physical file
 *
 * @property fileType of ENUM
 * @property fileName full file name
 * @property packageName  a package of ID
 * @property path file full name with path
 */
data class AvScanFile(
    val fileType: FileType,
    val fileName: String,
    val packageName: String,
    val appName: String,
    val version: String?,
    val path: String,
    val source: String,
    val sha1: String?,
    val dexSha1:String?,
    val sigSha1:String?,
    val size: Long,
    val lastModified: Long
):Comparable<AvScanFile>{
    enum class FileType {
        PACKAGE_INFO,
        FILE,
        DOCUMENT_FILE,
    }

    /**
     * Identity is the path alone, so entries with the same path are equal even if hashes or sizes
     * differ.
     */
    override fun hashCode():Int {
        return path.hashCode()
    }

    override fun equals(other: Any?):Boolean {
        return (other is AvScanFile && other.path == this.path)
    }

    /**
     * PACKAGE_INFO entries sort first, by appName; files and documents follow together, by
     * fileName.
     */
    override fun compareTo(other:AvScanFile):Int = if (fileType == other.fileType) {
            when (fileType) {
                FileType.PACKAGE_INFO -> appName.compareTo(other.appName)
                else -> this.fileName.compareTo(other.fileName)
            }
        } else {
            when (fileType) {
                FileType.PACKAGE_INFO -> -1
                else -> if (other.fileType == FileType.PACKAGE_INFO) 1 else fileName.compareTo(other.fileName)
            }
        }
}
