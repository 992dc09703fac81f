/*
 * Servlet helpers that write a JSON object's text to the response, and get an entity manager from
 * the container's registered factory or a web-socket interop client.
 */
package talnevo.utils

import javax.persistence.EntityManager
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletResponse

import org.json.JSONObject

import talnevo.JPA.services.EntityManagerFactory
import talnevo.services.ServiceContainer
import talnevo.wsInterop.WebSocketInteropClient

fun HttpServletResponse.writeJSON(json: JSONObject) {
	this.writer.write(json.toString())
}

/**
 * Renamed on the JVM because it would otherwise compile to the same static signature as the
 * extension above.
 */
@JvmName("writeJSONTo")
fun writeJSON(res: HttpServletResponse, json: JSONObject) = res.writeJSON(json)

fun HttpServlet.getEm(): EntityManager {
	return (ServiceContainer.get("EntityManagerFactory") as EntityManagerFactory).create()
}

fun HttpServlet.getWSI(): WebSocketInteropClient {
	return WebSocketInteropClient.create()
}
