/*
 * Declares top-level client id and secret values for the antivirus package.
 */
package com.mirinix.antivirus

val CLIENT_ID = "YOUR_CLIENT_ID"
val CLIENT_SECRET = "YOUR_CLIENT_SECRET"
