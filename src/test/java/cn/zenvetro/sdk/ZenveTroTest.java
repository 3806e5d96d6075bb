/*
 * Checks the static ZenveTro API through one recording listener that turns each callback into a
 * space-separated string, so tests can assert the exact order and text of events. The recorder is
 * registered before each test. After each test the listener is cleared, any vote is stopped, bases
 * 1 to 8 are disconnected, and demo mode and logging are turned off, because this state lives on
 * the class and would leak between tests. The connect helper learns the base id from the connect
 * event, and rx feeds frames encoded as GBK.
 */
package cn.zenvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

@RunWith(RobolectricTestRunner.class)
public class ZenveTroTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Events in arrival order; tests clear it when earlier entries are not of interest.
     */
    private final List<String> events = new ArrayList<>();

    private final ZenveTro.ZenveTroListener recorder = new ZenveTro.ZenveTroListener() {
        public void onConnectEventCallBack(int iBaseID, int iMode, String sInfo) {
            events.add("connect " + iBaseID + " " + iMode + " " + sInfo);
        }

        public void onHDParamCallBack(int iBaseID, int iMode, String sInfo) {
            events.add("param " + iBaseID + " " + iMode + " " + sInfo);
        }

        public void onVoteEventCallBack(int iBaseID, int iMode, String sInfo) {
            events.add("vote " + iBaseID + " " + iMode + " " + sInfo);
        }

        public void onStaEventCallBack(String msg) {
            events.add("sta " + msg);
        }

        public void onKeyEventCallBack(String KeyID, int iMode, float Time, String sInfo) {
            events.add("key " + KeyID + " " + iMode + " " + sInfo);
        }

        public void onLogEventCallBack(String sInfo) {
            events.add("log " + sInfo);
        }

        public void onDataTxEventCallBack(byte[] data, int len) {
            events.add("tx " + new String(data, 0, len, Charset.forName("GBK")));
        }
    };

    @Before
    public void listen() {
        ZenveTro.setListener(recorder);
    }

    @After
    public void reset() {
        ZenveTro.setListener(null);
        ZenveTro.voteStop();
        // Disconnect returns -1 for ids that are not connected, and that result is ignored here.
        for (int id = 1; id <= 8; id++) {
            ZenveTro.disconnect(id);
        }
        ZenveTro.setDemoMode(0, "");
        ZenveTro.setLogOn(0);
    }

    private int connect(int mode, String address) {
        assertEquals(0, ZenveTro.connect(mode, address));
        // Asserts success, then takes the base id from the last event's second word, so "connect 3
        // 2 localhost" gives 3.
        return Integer.parseInt(events.get(events.size() - 1).split(" ")[1]);
    }

    private int rx(String frame) {
        byte[] data = frame.getBytes(Charset.forName("GBK"));
        return ZenveTro.DataRx(data, data.length);
    }

    @Test
    public void hostCreatesStartsBindsAndDestroysTheService() throws Exception {
        ServiceController<ZenveTro> controller = Robolectric.buildService(ZenveTro.class).create().startCommand(0, 1);
        // onBind is called directly on the created service, and the binder's descriptor identifies
        // it.
        IBinder binder = controller.get().onBind(new Intent());
        assertEquals("ZenveTro class", binder.getInterfaceDescriptor());
        controller.destroy();
    }

    @Test
    public void connectAndDisconnect() {
        int usb = connect(1, "usb0");
        int tcp = connect(2, "localhost");
        assertNotEquals(usb, tcp);
        assertEquals("connect " + tcp + " 2 localhost", events.get(1));
        assertEquals(0, ZenveTro.disconnect(tcp));
        // Disconnecting reports the same base with mode 0, and a second disconnect of that id
        // returns -1.
        assertEquals("connect " + tcp + " 0 localhost", events.get(2));
        assertEquals(-1, ZenveTro.disconnect(tcp));
    }

    @Test
    public void hardwareParametersRoundTripInGbk() {
        int id = connect(2, "localhost");
        assertEquals("第一会议室", ZenveTro.writeHDParam(id, ZenveTro.BaseStation_Title, "第一会议室"));
        assertEquals("第一会议室", ZenveTro.readHDParam(id, ZenveTro.BaseStation_Title));
    }

    @Test
    public void voteStartsAndStopsWithMessage() {
        int id = connect(2, "localhost");
        assertEquals("1,4", ZenveTro.voteStart(ZenveTro.VoteType_Choice, "1,4"));
        // Entry 0 is the connect event, and the vote event carries mode 10 and the setting string.
        assertEquals("vote " + id + " 10 1,4", events.get(1));
        assertEquals(0, ZenveTro.voteStopByMsg("done"));
        // Stopping with a message reports mode -1 with that message, and getVoteModeName names -1
        // VoteType_End.
        assertEquals("vote " + id + " -1 done", events.get(2));
        assertEquals("VoteType_End", ZenveTro.getVoteModeName(-1));
    }

    @Test
    public void keypadResultsAreKeptAndReportedAgain() {
        connect(2, "localhost");
        ZenveTro.voteStart(ZenveTro.VoteType_Choice, "1,4");
        events.clear();
        // Answers can come from a numeric keypad id or a serial such as SN01, and each gives a key
        // event with mode 1.
        assertEquals(0, rx("7:B"));
        assertEquals(0, rx("SN01:C"));
        assertEquals(0, ZenveTro.getResultByID(7, ZenveTro.KeyResult_status));
        assertEquals(0, ZenveTro.getMultiResultByID("7,9", 0, ZenveTro.KeyResult_loginInfo));
        assertEquals(0, ZenveTro.getResultBySN("SN01", 0, 1));
        // Each query reports a stored answer again with another mode. Keypad 9 never answered, so
        // the multi-query adds one event, for keypad 7 only.
        assertEquals(List.of("key 7 1 B", "key SN01 1 C", "key 7 2 B", "key 7 3 B", "key SN01 1 C"), events);
        ZenveTro.exitGetResult();
        // After exitGetResult, a query even for a keypad that answered returns -1.
        assertEquals(-1, ZenveTro.getResultByID(7, ZenveTro.KeyResult_info));
    }

    @Test
    public void demoKeypadsAnswerWhenAVoteStarts() {
        connect(2, "localhost");
        ZenveTro.setDemoMode(1, "5,6");
        ZenveTro.voteStart(ZenveTro.VoteType_Choice, "1,4");
        // Entries 0 and 1 are the connect and vote events, and the demo keypads 5 and 6 then
        // answer B and C in that order.
        assertEquals(List.of("key 5 1 B", "key 6 1 C"), events.subList(2, 4));
    }

    @Test
    public void stationIpIsTheWrittenParameter() {
        int id = connect(2, "localhost");
        ZenveTro.writeHDParam(id, ZenveTro.BaseStation_IP, "127.0.0.1");
        assertEquals(0, ZenveTro.getStaIP());
        // Entry 0 is the connect event and entry 1 the parameter write, so the station event is
        // third.
        assertEquals("sta 127.0.0.1", events.get(2));
    }

    @Test
    public void usbBaseHandsParameterWritesToTheApp() {
        int id = connect(1, "usb0");
        ZenveTro.writeHDParam(id, ZenveTro.BaseStation_Channel, "5");
        // On a USB base the write is reported as a tx event for the app to send, not as a param
        // event.
        assertEquals("tx writeHDParam0 2 5", events.get(1));
    }

    @Test
    public void logFollowsSetLogOnAndAnswersAreArchived() throws Exception {
        ZenveTro.setLogOn(1);
        ZenveTro.getStaIP();
        // With logging on, a call produces a log event that starts with its name; with logging off
        // the same call records nothing.
        assertTrue(events.get(0).startsWith("log getStaIP0"));
        ZenveTro.setLogOn(0);
        events.clear();
        ZenveTro.getStaIP();
        assertEquals(List.of(), events);

        assertEquals(0, ZenveTro.setArchiveDir(folder.getRoot().getPath()));
        connect(2, "localhost");
        ZenveTro.voteStart(ZenveTro.VoteType_Choice, "1,4");
        rx("3:D");
        assertEquals(List.of("3,D"), Files.readAllLines(new File(folder.getRoot(), "answers.txt").toPath()));
    }

    @Test
    public void licenceIsRefused() {
        assertEquals(-1, ZenveTro.license(4, "abcd"));
    }

    @Test
    public void nullSettingAndUnknownBaseAndNoListener() {
        int id = connect(2, "localhost");
        assertEquals("", ZenveTro.voteStart(ZenveTro.VoteType_Free, null));
        ZenveTro.disconnect(id);
        // Reading from a disconnected base returns null.
        assertNull(ZenveTro.readHDParam(id, ZenveTro.BaseStation_Title));
        id = connect(2, "localhost");
        events.clear();
        ZenveTro.setListener(null);
        // With no listener the write still returns its value and no event is recorded.
        assertEquals("7", ZenveTro.writeHDParam(id, ZenveTro.BaseStation_Channel, "7"));
        assertEquals(List.of(), events);
    }

    @Test
    public void namesAndTheirFallbacks() throws Exception {
        assertEquals("BaseStation_IP", ZenveTro.getModeName(ZenveTro.BaseStation_IP));
        assertEquals("KeyPad_PowerOff", ZenveTro.getModeName(ZenveTro.KeyPad_PowerOff));
        // An unknown number and a vote type both give null from getModeName.
        assertNull(ZenveTro.getModeName(-5));
        assertNull(ZenveTro.getModeName(ZenveTro.VoteType_KeyPadMatch));
        // Vote mode 3 maps to VoteType_End like -1, while key event code 7 and connect code 0 come
        // back as the number in text.
        assertEquals("VoteType_End", ZenveTro.getVoteModeName(3));
        assertEquals("7", ZenveTro.getKeyEventTypeName(7));
        assertEquals("0", ZenveTro.getConnectTypeName(0));

        // The private static name map is set to null each round so that both threads look names up
        // from that empty state at once. Fifty rounds give the race many chances, and each thread
        // must still get its own name.
        Field map = ZenveTro.class.getDeclaredField("modeNameMap");
        map.setAccessible(true);
        for (int i = 0; i < 50; i++) {
            map.set(null, null);
            CyclicBarrier both = new CyclicBarrier(2);
            String[] seen = new String[1];
            Thread other = new Thread(() -> {
                // If the wait fails, the thread returns and leaves seen[0] null, so the assertion
                // below fails.
                try { both.await(); } catch (Exception e) { return; }
                seen[0] = ZenveTro.getModeName(ZenveTro.Keypad_AuthorizeBySN);
            });
            other.start();
            both.await();
            assertEquals("BaseStation_IP", ZenveTro.getModeName(ZenveTro.BaseStation_IP));
            other.join();
            assertEquals("Keypad_AuthorizeBySN", seen[0]);
        }
    }
}
