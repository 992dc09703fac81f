package talnevo.servlets

import org.json.JSONObject
import talnevo.JPA.entities.Channel
import talnevo.utils.json

internal class ChannelControllerDoPostClosure2(private val chan: Channel) : (JSONObject) -> Unit {
    override fun invoke(receiver: JSONObject) {
        receiver.put("Controller", "Channel")
        receiver.put("Action", "Create")
        receiver.put("data", json {
            put("cid", chan.id)
        })
    }

}
