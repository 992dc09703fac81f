/*
 * Drives the HTTP API end to end. start binds the interop listener on port 9998 and boots Jetty on
 * a free port. Each test then signs up fresh accounts through call and checks statuses, JSON
 * bodies and the events the webapp pushes to the listener. All tests share one server, one HTTP
 * client and one event queue, so events from earlier tests stay queued and assertEvent skips past
 * them. The last three tests run WebSocketInteropClient directly against a local socket instead of
 * the webapp.
 */
package talnevo

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import org.eclipse.jetty.annotations.AnnotationConfiguration
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.util.resource.Resource
import org.eclipse.jetty.webapp.WebAppContext
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import talnevo.utils.json
import talnevo.wsInterop.WebSocketInteropClient

/**
 * Runs the webapp as `mvn jetty:run` does (Jetty 10 scanning target/classes for the annotations),
 * on the MariaDB that .ci/run starts, and listens itself on the interop port for the events.
 */
class ApiTest {
    /**
     * Keeps the raw status and body. json re-parses the body on every access, and error and
     * message throw if the body is not a JSON object or lacks that key.
     */
    class Answer(val status: Int, val body: String) {
        val json get() = JSONObject(body)
        val error get() = json.getInt("error")
        val message get() = json.getString("message")
    }

    class Account(val name: String, val password: String, val uid: Int, val token: String)

    companion object {
        /**
         * Filled by the interop reader threads for the whole run and never cleared. assertEvent
         * consumes entries and drops them until one matches.
         */
        private val events = LinkedBlockingQueue<JSONObject>()
        private val client = HttpClient.newHttpClient()
        /**
         * A base-36 millisecond stamp that goes into every username, so accounts left by earlier
         * runs on the same database don't collide.
         */
        private val run = System.currentTimeMillis().toString(36)
        /**
         * Incremented by each signUp without synchronization. This relies on JUnit running tests
         * one after another, which is its default.
         */
        private var count = 0
        private lateinit var server: Server
        private lateinit var base: String

        @JvmStatic
        @BeforeAll
        fun start() {
            // Bound before the webapp starts, so its interop client finds a listener. This throws
            // if the port is taken, which fails the whole class.
            val interop = ServerSocket(9998)
            thread(isDaemon = true) {
                while (true) {
                    // Each accepted connection gets its own reader thread. Daemon threads keep
                    // this endless loop from holding the JVM open.
                    val socket = interop.accept()
                    thread(isDaemon = true) {
                        // readInt throws EOFException once the peer closes the connection.
                        // runCatching swallows that and any parse error, and then the socket is
                        // closed.
                        runCatching {
                            val input = DataInputStream(socket.getInputStream())
                            while (true) {
                                // Each frame is a 4-byte big-endian length followed by that many
                                // bytes. For example, 00 00 00 02 followed by the two bytes of {}
                                // yields an empty JSON object.
                                val data = ByteArray(input.readInt())
                                input.readFully(data)
                                // String(data) decodes the bytes with the platform default
                                // charset.
                                events.put(JSONObject(String(data)))
                            }
                        }
                        socket.close()
                    }
                }
            }
            val app = WebAppContext()
            app.contextPath = "/"
            // An empty temporary directory serves as the web root, since the servlets come from
            // the classes on the extra classpath.
            app.baseResource = Resource.newResource(Files.createTempDirectory("webapp"))
            // The main classes must already be compiled into target/classes when the tests run.
            app.setExtraClasspath("target/classes")
            // Makes Jetty scan those classes for servlet annotations.
            app.addConfiguration(AnnotationConfiguration())
            // Port 0 asks for any free port. The real port is known only after start, which is why
            // it is read back from the first connector.
            server = Server(0)
            server.handler = app
            server.start()
            base = "http://localhost:${(server.connectors[0] as ServerConnector).localPort}"
        }

        // Stopping the webapp runs JPAInit.contextDestroyed, whose errors Jetty throws back here
        @JvmStatic
        @AfterAll
        fun stop() = server.stop()
    }

    /**
     * The token becomes Basic credentials with an empty password. For example, token "abc" gives
     * "abc:" and the header "Basic YWJjOg==". Passing basic directly, as login does with
     * name:password, replaces this. Every method, GET and DELETE included, sends a multipart body.
     */
    fun call(method: String, path: String, token: String? = null, parts: Map<String, String> = mapOf(), basic: String? = token?.let { "$it:" }): Answer {
        val boundary = "talnevo-test"
        // Part values are inserted unescaped. For example, "a" to "1" yields --talnevo-test, CRLF,
        // the Content-Disposition line, a blank line, 1, CRLF, and then --talnevo-test-- CRLF.
        // With no parts, only the closing boundary is sent.
        val body = parts.entries.joinToString("") {
            "--$boundary\r\nContent-Disposition: form-data; name=\"${it.key}\"\r\n\r\n${it.value}\r\n"
        } + "--$boundary--\r\n"
        val request = HttpRequest.newBuilder(URI(base + path))
            .header("Content-Type", "multipart/form-data; boundary=$boundary")
            .method(method, HttpRequest.BodyPublishers.ofString(body))
        basic?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
        // This send blocks until the response arrives. Error statuses come back as ordinary
        // responses, so callers check status, error or message themselves.
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body())
    }

    fun signUp(): Account {
        // For example, the third account of a run is user-<run>-2. Every account gets the password
        // pw.
        val name = "user-$run-${count++}"
        // The response must carry uid and token; otherwise getInt or getString throws and the
        // calling test fails here.
        val json = call("POST", "/user", parts = mapOf("username" to name, "password" to "pw")).json
        return Account(name, "pw", json.getInt("uid"), json.getString("token"))
    }

    /**
     * Every test channel has link l and name c, and the cid in the response identifies it.
     */
    fun createChannel(owner: Account) = call("POST", "/channel", owner.token, mapOf("link" to "l", "name" to "c")).json.getInt("cid")

    /**
     * The channel list names its id field "id", while other responses use "cid".
     */
    fun channelIds(account: Account) = call("GET", "/channel", account.token).json.getJSONArray("channels").map { (it as JSONObject).getInt("id") }

    /**
     * Each poll waits up to 5 s. Events that don't match are consumed and dropped, so the
     * assertion fails only after 5 s pass with no event at all. optInt yields 0 for an absent key,
     * so an expected value of 0 also matches a missing field.
     */
    fun assertEvent(controller: String, action: String, vararg data: Pair<String, Int>) {
        while (true) {
            val event = events.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no event $controller/$action $data")
            val d = event.getJSONObject("data")
            if (event.getString("Controller") == controller && event.getString("Action") == action && data.all { d.optInt(it.first) == it.second }) return
        }
    }

    @Test
    fun home() {
        assertEquals("Home wesh", call("GET", "/").body)
    }

    @Test
    fun signUpJoinsGeneral() {
        val user = signUp()
        assertTrue(user.token.isNotEmpty())
        // Expects every new account to be placed in a channel with id 1 labelled General. single
        // throws unless exactly one listed channel has that id.
        val general = call("GET", "/channel", user.token).json.getJSONArray("channels").map { it as JSONObject }.single { it.getInt("id") == 1 }
        assertEquals("General", general.getString("label"))

        // An empty username counts as missing, and a name that is already taken is refused.
        assertEquals("Missing or empty POST parameters", call("POST", "/user", parts = mapOf("username" to "", "password" to "pw")).message)
        assertEquals("user already exists", call("POST", "/user", parts = mapOf("username" to user.name, "password" to "pw")).message)
    }

    @Test
    fun login() {
        val user = signUp()
        // A Basic name:password request to /user/token returns a fresh token. The next two lines
        // check that the fresh token works and the sign-up token no longer does.
        val json = call("GET", "/user/token", basic = "${user.name}:pw").json
        assertEquals(user.uid, json.getInt("uid"))
        assertEquals(200, call("GET", "/channel", json.getString("token")).status)
        assertEquals(401, call("GET", "/channel", user.token).status)

        val wrong = call("GET", "/user/token", basic = "${user.name}:nope")
        assertEquals(401, wrong.status)
        assertEquals("Invalid credentials", wrong.message)
    }

    @Test
    fun callsNeedAToken() {
        // A missing header and an unknown token both give 401, but with different messages.
        val missing = call("GET", "/channel")
        assertEquals(401, missing.status)
        assertEquals("Missing Authorization header", missing.message)
        val unknown = call("GET", "/channel", "no-such-token")
        assertEquals(401, unknown.status)
        assertEquals("Authentication failed", unknown.message)
    }

    @Test
    fun getUser() {
        val user = signUp()
        // The user's own fields sit under data, next to channels and rooms. A fresh user is only
        // in channel 1 and is connected to no room.
        val json = call("GET", "/user/${user.uid}", user.token).json
        assertEquals(user.name, json.getJSONObject("data").getString("username"))
        assertEquals(1, json.getJSONArray("channels").getJSONObject(0).getInt("cid"))
        assertEquals(0, json.getJSONArray("rooms").length())
        // Int.MAX_VALUE is used as an id that no account is expected to have.
        assertEquals("Unknown user", call("GET", "/user/${Int.MAX_VALUE}", user.token).message)
    }

    @Test
    fun updateUser() {
        val user = signUp()
        val other = signUp()
        // A token may only update its own user.
        assertEquals("You can not update a user that is not you", call("PUT", "/user/${other.uid}", user.token, mapOf("username" to "x")).message)

        // error 0 marks success. The pushed event and a login with the new password confirm that
        // the change was stored.
        assertEquals(0, call("PUT", "/user/${user.uid}", user.token, mapOf("password" to "new")).error)
        assertEvent("User", "Update", "uid" to user.uid)
        assertEquals(200, call("GET", "/user/token", basic = "${user.name}:new").status)
    }

    @Test
    fun createAndReadChannel() {
        val user = signUp()
        val cid = createChannel(user)
        // Creating a channel both pushes an event and makes the creator a member.
        assertEvent("Channel", "Create", "cid" to cid)
        assertTrue(cid in channelIds(user))

        val channel = call("GET", "/channel/$cid", user.token).json.getJSONObject("channel")
        // The creator is expected first in the channel's users list.
        assertEquals(user.uid, channel.getJSONArray("users").getJSONObject(0).getInt("uid"))
        // A new channel starts with two empty rooms, both named General, one text and one voice.
        // The key here is room, not rooms.
        val rooms = channel.getJSONArray("room").map { it as JSONObject }
        assertEquals(setOf("text", "voice"), rooms.map { it.getString("type") }.toSet())
        rooms.forEach {
            assertEquals("General", it.getString("name"))
            assertEquals(0, it.getJSONArray("members").length())
            assertEquals(0, it.getJSONArray("messages").length())
        }

        // Leaving out name is reported as a missing parameter.
        assertEquals("Missing parameter", call("POST", "/channel", user.token, mapOf("link" to "l")).message)
    }

    @Test
    fun otherUsersChannelIsNotFound() {
        val cid = createChannel(signUp())
        // A non-member gets Channel not found rather than an access error.
        assertEquals("Channel not found", call("GET", "/channel/$cid", signUp().token).message)
    }

    @Test
    fun updateChannel() {
        val user = signUp()
        val cid = createChannel(user)
        call("PUT", "/channel/$cid", user.token, mapOf("name" to "renamed"))
        assertEvent("Channel", "Update", "cid" to cid)
        assertEquals("renamed", call("GET", "/channel/$cid", user.token).json.getJSONObject("channel").getString("name"))

        // A non-member's rename is refused, and the next read shows the name unchanged.
        assertEquals("Channel not found", call("PUT", "/channel/$cid", signUp().token, mapOf("name" to "other")).message)
        assertEquals("renamed", call("GET", "/channel/$cid", user.token).json.getJSONObject("channel").getString("name"))
    }

    @Test
    fun deleteChannel() {
        val user = signUp()
        val cid = createChannel(user)
        // The delete refused for a non-member must leave the channel in place for its owner.
        assertEquals("Channel not found", call("DELETE", "/channel/$cid", signUp().token).message)
        assertTrue(cid in channelIds(user))
        assertEquals(0, call("DELETE", "/channel/$cid", user.token).error)
        assertEvent("Channel", "Delete", "cid" to cid)
        assertTrue(cid !in channelIds(user))
    }

    @Test
    fun rooms() {
        val user = signUp()
        val cid = createChannel(user)
        // At this point the channel has only its two default rooms.
        assertEquals(2, call("GET", "/channel/room/$cid", user.token).json.getJSONArray("rooms").length())

        // The type is sent as the word voice and comes back as the same word.
        val rid = call("POST", "/channel/room/$cid", user.token, mapOf("name" to "r", "type" to "voice")).json.getInt("rid")
        assertEvent("Room", "Create", "rid" to rid, "cid" to cid)
        val room = call("GET", "/channel/room/$cid/$rid", user.token).json
        assertEquals("voice", room.getString("type"))
        assertEquals(cid, room.getInt("cid"))

        call("PUT", "/channel/room/$cid/$rid", user.token, mapOf("name" to "renamed"))
        assertEvent("Room", "Update", "rid" to rid)
        assertEquals("renamed", call("GET", "/channel/room/$cid/$rid", user.token).json.getString("name"))

        // only the channel's members change its rooms
        val other = signUp()
        assertEquals("Channel not found", call("POST", "/channel/room/$cid", other.token, mapOf("name" to "r", "type" to "text")).message)
        assertEquals("Room not found", call("PUT", "/channel/room/$cid/$rid", other.token, mapOf("name" to "other")).message)
        assertEquals("Room not found", call("DELETE", "/channel/room/$cid/$rid", other.token).message)
        // Two default rooms plus r makes three, so none of the refused calls added or removed a
        // room.
        assertEquals(3, call("GET", "/channel/room/$cid", user.token).json.getJSONArray("rooms").length())

        call("DELETE", "/channel/room/$cid/$rid", user.token)
        assertEvent("Room", "Delete", "rid" to rid, "cid" to cid)
        // After deletion, the room is gone both from direct lookup and from the channel's room
        // list.
        assertEquals("Room not found", call("GET", "/channel/room/$cid/$rid", user.token).message)
        val rooms = call("GET", "/channel/$cid", user.token).json.getJSONObject("channel").getJSONArray("room")
        assertTrue(rooms.none { (it as JSONObject).getInt("rid") == rid })
    }

    @Test
    fun subscribeAndLeave() {
        val owner = signUp()
        val guest = signUp()
        val cid = createChannel(owner)
        // Invitees are named by username. Both an unknown name and an inviter who is not a member
        // are refused.
        assertEquals("Unknown user", call("POST", "/channel/subscribe/$cid/nobody-$run", owner.token).message)
        assertEquals("You are not allowed to invite somebody on a channel you are not in",
            call("POST", "/channel/subscribe/$cid/${owner.name}", guest.token).message)

        // A successful invite pushes a User Create event that carries both the guest's uid and the
        // channel id.
        assertEquals(0, call("POST", "/channel/subscribe/$cid/${guest.name}", owner.token).error)
        assertEvent("User", "Create", "uid" to guest.uid, "cid" to cid)
        assertTrue(cid in channelIds(guest))

        // The owner leaving removes only the owner. The channel and its two default rooms remain
        // for the guest.
        call("DELETE", "/channel/subscribe/$cid", owner.token)
        assertEvent("User", "Delete", "uid" to owner.uid, "cid" to cid)
        assertTrue(cid !in channelIds(owner))
        assertEquals(2, call("GET", "/channel/room/$cid", guest.token).json.getJSONArray("rooms").length())

        // the last member leaving deletes the channel and its rooms
        call("DELETE", "/channel/subscribe/$cid", guest.token)
        assertTrue(cid !in channelIds(guest))
        // The room list of a deleted channel comes back empty rather than as an error.
        assertEquals(0, call("GET", "/channel/room/$cid", guest.token).json.getJSONArray("rooms").length())
    }

    @Test
    fun deleteUser() {
        val user = signUp()
        // The user is a member of a channel when deleted, so deletion must cope with existing
        // memberships.
        createChannel(user)
        assertEquals("You can not delete a user that is not you", call("DELETE", "/user/${user.uid}", signUp().token).message)
        assertEquals(0, call("DELETE", "/user/${user.uid}", user.token).error)
        assertEvent("User", "Delete", "uid" to user.uid)
        // After deletion, logging in with the old password is refused and the id is unknown.
        assertEquals(401, call("GET", "/user/token", basic = "${user.name}:pw").status)
        assertEquals("Unknown user", call("GET", "/user/${user.uid}", signUp().token).message)
    }

    @Test
    fun interopClientReadsEachFrame() {
        // The client can finish connecting before accept runs, because a listening socket
        // completes connections into its backlog.
        ServerSocket(0).use { peer ->
            val client = WebSocketInteropClient("localhost", peer.localPort)
            val received = LinkedBlockingQueue<String>()
            // The String equals the frame only if the array passed to the handler holds exactly
            // that frame's bytes.
            client.handleRead { received.put(String(it.array())) }
            val out = DataOutputStream(peer.accept().getOutputStream())
            // First a full 4-byte frame is sent, then a 5-byte frame with only "hel" sent, so the
            // client must hold the partial frame until "lo" arrives.
            out.writeInt(4); out.write("ping".toByteArray()); out.writeInt(5); out.write("hel".toByteArray()); out.flush()
            // The pause makes the tail of the second frame arrive as a separate read.
            Thread.sleep(200)
            out.write("lo".toByteArray()); out.flush()
            assertEquals("ping", received.poll(5, TimeUnit.SECONDS))
            assertEquals("hello", received.poll(5, TimeUnit.SECONDS))
            client.close()
        }
    }

    @Test
    fun interopClientSendsWholeFramesInTurn() {
        ServerSocket(0).use { peer ->
            val client = WebSocketInteropClient("localhost", peer.localPort)
            // Ten million characters, which makes a frame of roughly 10 MB once wrapped in JSON.
            val big = "x".repeat(10_000_000)
            // more than the socket takes at once, so the write is left pending
            client.sendJSON(json { put("big", big) })
            // Accepting only after the first send means nothing drains the big frame until the
            // reader thread starts.
            val input = DataInputStream(peer.accept().getInputStream())
            val received = LinkedBlockingQueue<JSONObject>()
            // Reads exactly two frames and queues them in arrival order.
            thread(isDaemon = true) {
                repeat(2) { received.put(JSONObject(String(ByteArray(input.readInt()).also { input.readFully(it) }))) }
            }
            // This is sent while the big frame is still pending. The assertions require both
            // frames to arrive whole, with the big one first and nothing interleaved.
            client.sendJSON(json { put("small", 1) })
            assertEquals(big.length, received.poll(10, TimeUnit.SECONDS)?.getString("big")?.length)
            assertEquals(1, received.poll(10, TimeUnit.SECONDS)?.getInt("small"))
            client.close()
        }
    }

    @Test
    fun interopClientClosesItsSocketWhenItCannotConnect() {
        // Counts this process's open file descriptors, which needs a Linux-style /proc.
        val open = File("/proc/self/fd").list()!!.size
        // Names under .invalid never resolve, so each construction throws.
        repeat(20) { assertThrows<Exception> { WebSocketInteropClient("no-such-host.invalid", 9998) } }
        // Twenty failed attempts must add fewer than 20 descriptors. If each attempt left its
        // socket open, the count would rise by 20.
        assertTrue(File("/proc/self/fd").list()!!.size < open + 20)
    }
}
