/*
 * Builds JSON objects by applying a lambda; the error form puts error and message first, so the
 * lambda can override them.
 */
package talnevo.utils

import org.json.JSONObject

fun json(error: Int, message: String = "", lambda: JSONObject.() -> Unit = {}): JSONObject {
	return json {
		put("error", error)
		put("message", message)
		lambda(this)
	}
}

fun json(lambda: JSONObject.() -> Unit = {}): JSONObject {
	val json = JSONObject()
	lambda(json)
	return json
}
