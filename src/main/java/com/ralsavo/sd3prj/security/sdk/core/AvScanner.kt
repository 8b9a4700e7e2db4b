/*
 * Contract for scanners that suspend while turning a batch of files into results.
 */
package com.ralsavo.sd3prj.security.sdk.core

interface AvScanner{
    suspend fun scan(avScanFileList: List<AvScanFile>): List<AvScanResult>
}
