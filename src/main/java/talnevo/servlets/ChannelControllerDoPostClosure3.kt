package talnevo.servlets

import org.json.JSONObject
import talnevo.JPA.entities.Channel

internal class ChannelControllerDoPostClosure3(private val chan: Channel) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        it.put("cid", chan.id)
    }
}
