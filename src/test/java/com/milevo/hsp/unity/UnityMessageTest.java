/*
 * Tests UnityMessage in both directions. As a reader, it takes a JSON array or a plain string from
 * Unity, and each getter consumes the next value in order. As a builder, the constructor's string
 * becomes the first value, each add call appends one, and getMessage returns the JSON array text.
 * sendMessage and sendInstantMessage put the handle and result code in front and deliver the array
 * to HSPUnityPlugin, while addObjectList stores objects in ObjectManager and writes their handles.
 */
package com.milevo.hsp.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrorio.hsp.HSPResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnityMessageTest {
    @Test
    public void valuesComeBackInTheOrderTheyWereWritten() {
        // The escaped quotes and Korean text check unescaping and non-ASCII handling. 12345678901
        // is above the int range, so it can only be read with getLongValue.
        String fromUnity = "[\"say \\\"hi\\\" 안녕\", 7, 12345678901, true, {\"k\":\"v\"}, [\"a\",\"b\"]]";
        UnityMessage in = new UnityMessage();
        in.setMessage(fromUnity);
        assertEquals("say \"hi\" 안녕", in.getStringValue());
        assertEquals(7, in.getIntValue());
        assertEquals(12345678901L, in.getLongValue());
        assertTrue(in.getBoolValue());
        assertEquals(Collections.singletonMap("k", "v"), in.getMap());
        assertEquals(Arrays.asList("a", "b"), in.getStringList());
        // All six values have been read, so the next read returns null.
        assertNull(in.getStringValue());

        // A plain string from Unity is a message of that one string.
        assertEquals("TP", new UnityMessage("TP").getStringValue());

        // The constructor's string is read back first, ahead of the added values.
        UnityMessage out = new UnityMessage("onReply");
        out.addStringValue("quote \" 한글");
        out.addBoolValue(false);
        UnityMessage back = new UnityMessage();
        back.setMessage(out.getMessage());
        assertEquals("onReply", back.getStringValue());
        assertEquals("quote \" 한글", back.getStringValue());
        assertEquals(false, back.getBoolValue());
    }

    @Test
    public void repliesReachUnityWithHandleAndCodeAndObjectsByHandle() throws Exception {
        UnityPlayer.messages.clear();
        UnityMessage reply = new UnityMessage("onPromotionCheck");
        reply.addIntValue(1);
        // The result code, 589826, becomes the second element after the handle.
        reply.sendMessage(5, HSPResult.getResult("CGPSERVICE", 589826, "user should login with HSP"));
        // A null result is sent as code 0. The instant form goes to OnInstantMessage instead of
        // OnMessage.
        new UnityMessage("onAgeRequirementCheck").sendInstantMessage(6, null);
        assertArrayEquals(new String[] {"HSPUnityPlugin", "OnMessage", "[5,589826,\"onPromotionCheck\",1]"}, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] {"HSPUnityPlugin", "OnInstantMessage", "[6,0,\"onAgeRequirementCheck\"]"}, UnityPlayer.messages.get(1));

        Object first = new Object();
        Object second = new Object();
        UnityMessage list = new UnityMessage();
        list.addObjectList(Arrays.asList(first, second));
        JSONArray handles = new JSONArray(list.getMessage());
        // A list is written as its size followed by one handle per object, and
        // ObjectManager.getObject maps each handle back to its object.
        assertEquals(2, handles.getInt(0));
        assertEquals(first, ObjectManager.getObject(handles.getInt(1)));
        assertEquals(second, ObjectManager.getObject(handles.getInt(2)));
        // An unknown handle such as -1 gives null.
        assertNull(ObjectManager.getObject(-1));
    }
}
