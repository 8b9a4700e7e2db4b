/*
 * Defines the scan verdicts, each with a numeric id, a display label and a severity from 0 (none)
 * to 3 (high), and maps an id or a label back to a verdict. Both parse functions walk the entries
 * in declaration order, return the first match and fall back to CLEAN when nothing matches.
 */
@file:Suppress("UNINITIALIZED_ENUM_COMPANION", "UNINITIALIZED_ENUM_COMPANION_WARNING")

package com.ralsavo.sd3prj.security.sdk.core

enum class AvScanType(val id: Int, val displayName: String, val severity: Int) {

    CLEAN(0x00000000, "Clean App", SCAN_TYPE_SEVERITY_NONE),

    SPYWARE(0x00000001, "Spyware", SCAN_TYPE_SEVERITY_HIGH),
    REMOTE_CONTROL(0x00000002, "Remote Control", SCAN_TYPE_SEVERITY_HIGH),
    ADWARE(0x00000004, "Adware", SCAN_TYPE_SEVERITY_LOW),
    VIRUS(0x00000008, "Virus", SCAN_TYPE_SEVERITY_HIGH),
    /**
     * TEST shares id 0x8 with VIRUS, so parse(0x8) yields VIRUS, the earlier entry; only a lookup
     * by label reaches TEST. PUA and RISKWARE share 0x80 the same way.
     */
    TEST(0x00000008, "Test", SCAN_TYPE_SEVERITY_LOW),

    WORM(0x00000010, "Worm", SCAN_TYPE_SEVERITY_HIGH),
    TROJAN(0x00000020, "Trojan", SCAN_TYPE_SEVERITY_HIGH),
    HACK_TOOL(0x00000040, "Hacktool", SCAN_TYPE_SEVERITY_HIGH),
    PUA(0x00000080, "PUA", SCAN_TYPE_SEVERITY_MEDIUM),
    RISKWARE(0x00000080, "Riskware", SCAN_TYPE_SEVERITY_MEDIUM),

    PORN(0x00000100, "Porn", SCAN_TYPE_SEVERITY_LOW),
    BACKDOOR(0x00000200, "Backdoor", SCAN_TYPE_SEVERITY_HIGH),
    EXPLOIT(0x00000400, "Exploit", SCAN_TYPE_SEVERITY_HIGH),
    UNSAFE_VERSION(0x00000800, "Unsafe Version", SCAN_TYPE_SEVERITY_MEDIUM),
    WHITE(0x00001000, "White", SCAN_TYPE_SEVERITY_NONE),

    FRAUD(0x00002000, "Fraud", SCAN_TYPE_SEVERITY_HIGH),

    SUSPICIOUS(0x20000000, "Suspicious", SCAN_TYPE_SEVERITY_MEDIUM),
    CIQ(0x40000000, "CIQ", SCAN_TYPE_SEVERITY_HIGH);

    companion object {

        /**
         * These are compile-time constants inlined into the entry arguments above, so the entries
         * get their values even though the companion is declared after them.
         */
        const val SCAN_TYPE_SEVERITY_NONE = 0
        const val SCAN_TYPE_SEVERITY_LOW = 1
        const val SCAN_TYPE_SEVERITY_MEDIUM = 2
        const val SCAN_TYPE_SEVERITY_HIGH = 3

        /**
         * The label match is exact and case-sensitive: "virus" matches nothing and returns CLEAN.
         */
        fun parse(displayName: String): AvScanType {
            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            for (type in values()) {
                if (type.displayName == displayName) {
                    return type
                }
            }
            return CLEAN
        }

        fun parse(id: Int): AvScanType {
            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            for (type in values()) {
                if (type.id == id) {
                    return type
                }
            }
            return CLEAN
        }
    }
}
