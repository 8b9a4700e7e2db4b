/*
 * Builds AvScanFile records for installed packages, plain files and DocumentFile targets, and
 * hashes a target with AvScanUtil only when no matching record is held. Each parse overload first
 * returns null for a target it cannot read. It then takes a key, a size and a timestamp and passes
 * a builder lambda to cached, which runs the lambda only on a miss. One instance serves the
 * process through getInstance, so every caller shares its map.
 */
package com.ralsavo.sd3prj.security.sdk.core

import android.content.Context
import android.content.pm.PackageInfo
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralsavo.sd3prj.security.sdk.core.AvScanFile.FileType
import com.ralsavo.sd3prj.security.sdk.util.Constants
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns an installed app, a file or a document into an AvScanFile. Parsed items are kept by path
 * and reused while the target's size and lastModified are unchanged; commit() stores them in the
 * preferences, where the next instance reads them back.
 */
internal class AvScanFileFactory private constructor(context: Context) {
    private val prefs = context.getSharedPreferences(Constants.PREF_CATEGORY, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The map is filled once, when the instance is built, from the JSON that commit last wrote.
     * With no stored string it starts empty.
     */
    private val cache = ConcurrentHashMap<String, AvScanFile>(
        prefs.getString(Constants.PREF_SCAN_CACHE, null)?.let {
            // The anonymous TypeToken keeps the generic Map type, so Gson builds AvScanFile values
            // rather than untyped maps.
            gson.fromJson<Map<String, AvScanFile>>(it, object : TypeToken<Map<String, AvScanFile>>() {}.type)
        } ?: emptyMap()
    )

    /**
     * Returns the held record only if its type, size and timestamp all match; otherwise create
     * runs and its result replaces the entry. Example: a file rewritten from 3 to 5 bytes at the
     * same time misses on size and is hashed again. A file rewritten at the same size and time is
     * a hit and keeps its old hashes.
     */
    private fun cached(type: FileType, path: String, size: Long, lastModified: Long, create: () -> AvScanFile): AvScanFile {
        val old = cache[path]
        if (old != null && old.fileType == type && old.size == size && old.lastModified == lastModified) {
            return old
        }
        return create().also { cache[path] = it }
    }

    fun parse(context: Context, packageInfo: PackageInfo): AvScanFile? {
        // A package with no application info or no source path gives null before any file is read.
        val appInfo = packageInfo.applicationInfo ?: return null
        val path = appInfo.sourceDir ?: return null
        val apk = File(path)
        val size = apk.length()
        // For packages the timestamp is lastUpdateTime, not the APK's file time, so only a size
        // change or an update leads to a rehash.
        return cached(FileType.PACKAGE_INFO, path, size, packageInfo.lastUpdateTime) {
            val pm = context.packageManager
            @Suppress("DEPRECATION")
            val source = runCatching { pm.getInstallerPackageName(packageInfo.packageName) }.getOrNull()
            @Suppress("DEPRECATION")
            val signature = packageInfo.signatures?.firstOrNull()
            AvScanFile(
                FileType.PACKAGE_INFO, apk.name, packageInfo.packageName,
                pm.getApplicationLabel(appInfo).toString(), packageInfo.versionName, path, source ?: "",
                AvScanUtil.getSha1Value(apk), AvScanUtil.getDexSha1Value(apk),
                signature?.let { AvScanUtil.getSha1Value(it.toByteArray()) },
                size, packageInfo.lastUpdateTime
            )
        }
    }

    fun parse(context: Context, file: File): AvScanFile? {
        // A missing path or a directory gives null.
        if (!file.isFile) return null
        val size = file.length()
        val lastModified = file.lastModified()
        // The key is the absolute path, so relative and absolute forms of one file share a record.
        return cached(FileType.FILE, file.absolutePath, size, lastModified) {
            AvScanFile(
                FileType.FILE, file.name, "", "", null, file.absolutePath, "",
                AvScanUtil.getSha1Value(file), AvScanUtil.getDexSha1Value(file), null, size, lastModified
            )
        }
    }

    fun parse(context: Context, documentFile: DocumentFile): AvScanFile? {
        if (!documentFile.isFile) return null
        // A document's key is its URI string, so it never matches a record keyed by a file path.
        val path = documentFile.uri.toString()
        val size = documentFile.length()
        val lastModified = documentFile.lastModified()
        return cached(FileType.DOCUMENT_FILE, path, size, lastModified) {
            AvScanFile(
                FileType.DOCUMENT_FILE, documentFile.name ?: "", "", "", null, path, "",
                AvScanUtil.getSha1Value(context, documentFile), AvScanUtil.getDexSha1Value(context, documentFile),
                null, size, lastModified
            )
        }
    }

    fun commit() {
        // The whole map is written as one JSON string. apply saves it asynchronously, so the write
        // may not be on disk when this returns.
        prefs.edit().putString(Constants.PREF_SCAN_CACHE, gson.toJson(cache)).apply()
    }

    companion object {
        @Volatile
        private var INSTANCE: AvScanFileFactory? = null

        fun getInstance(context: Context): AvScanFileFactory {
            // Double-checked creation under the companion's lock; INSTANCE is volatile so that
            // other threads see the finished object. Later calls return the first instance and do
            // not use the context they pass.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AvScanFileFactory(context).also { INSTANCE = it }
            }
        }
    }
}
