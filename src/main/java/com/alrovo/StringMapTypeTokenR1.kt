package com.alrovo

import com.google.gson.reflect.TypeToken as a_2

/**
 * Empty subclass that only fixes the type argument to Map<String, String>.
 */
internal class StringMapTypeTokenR1 : a_2<Map<String, String>>()
