package com.fenvozo.base.extension

import org.json.JSONObject

/** Puts every key of other into this object (other's value wins) and returns this object. */
fun JSONObject.merge(other: JSONObject): JSONObject {
    other.keys().forEach { put(it, other.get(it)) }
    return this
}
