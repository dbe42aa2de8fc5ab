/*
 * Checks ChatMessage's JSON parsing and its rule for when a message shows its time. Parsing fills
 * the event, content, online count, values, the nested value and the user. It turns
 * protocol-relative pictures into http ones and moves root-relative ones onto a fixed static host.
 * Whether a time shows depends on static clocks shared across messages, one for received and one
 * for sent messages. resetTimeGaps must therefore run before each test, or earlier tests' times
 * would decide the results.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    @Before
    public void resetClocks() {
        ChatMessage.resetTimeGaps();
    }

    /**
     * Builds a received SPEAK message carrying only a time, so each call moves the received clock.
     */
    private static ChatMessage received(long time) throws Exception {
        return ChatMessage.fromJson(new JSONObject().put("EVENT", "SPEAK").put("time", time));
    }

    @Test
    public void fromJsonReadsFieldsAndUser() throws Exception {
        JSONObject json = new JSONObject("{\"EVENT\":\"SPEAK\",\"id\":\"m1\",\"content\":\"hi\",\"time\":1000,"
                + "\"onlineUserNumber\":7,\"values\":[\"a\",\"b\"],\"value\":{\"closed\":true,\"roomId\":\"r\"},"
                + "\"user\":{\"nick\":\"n\",\"pic\":\"//img.example/p.png\",\"userId\":\"u1\"}}");
        ChatMessage message = ChatMessage.fromJson(json);
        assertEquals("SPEAK", message.getEvent());
        assertEquals("hi", message.getContent());
        assertEquals(7, message.getOnlineUserNumber());
        assertEquals("b", message.getValues()[1]);
        assertTrue(message.getValue().isClosed());
        assertEquals("u1", message.getUser().getUserId());
        assertEquals("http://img.example/p.png", message.getUser().getPic());
        assertNull(ChatMessage.fromJson(null));
    }

    @Test
    public void rootPicGetsStaticHostAndOtherPicsStay() throws Exception {
        ChatMessage rooted = ChatMessage.fromJson(new JSONObject("{\"user\":{\"pic\":\"/a.png\"}}"));
        assertEquals("https://livestatic.media.example/a.png", rooted.getUser().getPic());
        ChatMessage plain = ChatMessage.fromJson(new JSONObject("{\"user\":{\"pic\":\"http://x/a.png\"}}"));
        assertEquals("http://x/a.png", plain.getUser().getPic());
    }

    @Test
    public void timeShowsOnlyAfterAGapOverTheLimit() throws Exception {
        // The first message after a reset has nothing to compare with. 1,120,000 is exactly
        // 120,000 ms later and does not show, while 1,240,001 does, so only a gap strictly over
        // the limit counts.
        assertFalse(received(1_000_000).isShowTime());
        assertFalse(received(1_120_000).isShowTime());
        assertTrue(received(1_240_001).isShowTime());
        // a time of 0 neither shows nor moves the clock
        assertFalse(received(0).isShowTime());
        // 1,400,000 is 159,999 ms after 1,240,001, so it shows; this proves the zero-time message
        // left the clock where it was.
        assertTrue(received(1_400_000).isShowTime());
    }

    @Test
    public void sentAndReceivedKeepSeparateClocks() throws Exception {
        received(1_000_000);
        // A message built through this constructor compares against the sent clock. That clock is
        // still empty even though a received message came at 1,000,000, so no time shows.
        ChatMessage sent = new ChatMessage("local");
        sent.setTime(1_500_000);
        assertFalse(sent.isShowTime());
        // The received clock still holds 1,000,000, so a message 500,000 ms later shows its time.
        assertTrue(received(1_500_000).isShowTime());
        ChatMessage.resetTimeGaps();
        // After a reset both clocks are empty, so even a much later time does not show.
        assertFalse(received(9_000_000).isShowTime());
    }
}
