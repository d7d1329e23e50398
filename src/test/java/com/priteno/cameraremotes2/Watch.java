package com.priteno.cameraremotes2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The watch, played through the accessory stand-in: sends requests and reads the agent's frames. */
public class Watch {
    public final SAPeerAgent peer = new SAPeerAgent(64 * 1024);
    private final List<JSONObject> frames = new ArrayList<>();

    public void send(String requestType, Object... keyValues) throws Exception {
        JSONObject json = new JSONObject().put("REQUEST_TYPE", requestType);
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        peer.deliver(104, json.toString().getBytes());
    }

    /** The first frame holding key, waiting up to 5 s; null when none came. */
    public JSONObject await(String key) throws Exception {
        return await(key, key, null);
    }

    /** The first frame holding key whose field has the value (any value when null). */
    public JSONObject await(String key, String field, Object value) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject frame : frames) {
                if (frame.has(key) && (value == null || value.equals(frame.opt(field)))) {
                    frames.remove(frame);
                    return frame;
                }
            }
            collect(50);
        }
        return null;
    }

    /** True when no frame holding key comes within half a second. */
    public boolean absent(String key) throws Exception {
        for (JSONObject frame : collect(500)) {
            if (frame.has(key)) {
                return false;
            }
        }
        return true;
    }

    /** Waits until no frame has come for half a second, and forgets every frame read so far. */
    public void settle() throws Exception {
        int count = -1;
        while (count != frames.size()) {
            count = frames.size();
            collect(500);
        }
        frames.clear();
    }

    /** Every frame that comes within the time. */
    public List<JSONObject> collect(long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] frame = peer.take(10);
            if (frame != null) {
                frames.add(new JSONObject(new String(frame)));
            }
        }
        return frames;
    }
}
