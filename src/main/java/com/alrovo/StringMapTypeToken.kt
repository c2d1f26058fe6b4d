/*
 * Subclassing keeps Map<String, String> visible to Gson despite type erasure.
 */
package com.alrovo

import com.google.gson.reflect.TypeToken

internal class StringMapTypeToken : TypeToken<Map<String, String>>()
