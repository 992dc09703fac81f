/*
 * Global name-to-service map. set replaces any earlier entry under the same name, and get returns
 * null for a name never set.
 */
package talnevo.services

object ServiceContainer {
    private val services = HashMap<String, Any>()

    fun get(name: String): Any? = services[name]

    fun set(name: String, service: Any) {
        services[name] = service
    }
}
