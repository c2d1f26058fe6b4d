package com.alrovo

import c.a.d.z.a_2

/**
 * Empty subclass that only fixes the type argument to Map<String, String>.
 */
internal class StringMapTypeTokenR1 : a_2<Map<String, String>>()
