/*
 * Runs one scripted session against the ZenveTro service and prints every callback, with mode
 * codes turned into names by ZenveTro's name helpers. The order matters. The service is built
 * first. The static listener is set before connect so the connect event is printed. The keypad
 * frame is fed only after a vote has started, and the session ends by stopping the vote and
 * disconnecting the base.
 */
package cn.zenvetro.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;

/**
 * The start: Robolectric plays the Android host and starts and binds the ZenveTro service, then
 * the example drives a base station as an app does and prints every event.
 * Run it with: mvn -q test -Dtest=ZenveTroExample
 */
@RunWith(RobolectricTestRunner.class)
public class ZenveTroExample {
    @Test
    public void run() {
        // Creates the service, starts it with flags 0 and start id 1, then binds it, as an Android
        // host would.
        Robolectric.buildService(ZenveTro.class).create().startCommand(0, 1).bind();

        ZenveTro.setListener(new ZenveTro.ZenveTroListener() {
            public void onConnectEventCallBack(int iBaseID, int iMode, String sInfo) {
                System.out.println("connect: base " + iBaseID + " " + ZenveTro.getConnectTypeName(iMode) + " " + sInfo);
            }

            public void onHDParamCallBack(int iBaseID, int iMode, String sInfo) {
                System.out.println("parameter: base " + iBaseID + " " + ZenveTro.getModeName(iMode) + " = " + sInfo);
            }

            public void onVoteEventCallBack(int iBaseID, int iMode, String sInfo) {
                System.out.println("vote: base " + iBaseID + " " + ZenveTro.getVoteModeName(iMode) + " " + sInfo);
            }

            public void onStaEventCallBack(String msg) {
                System.out.println("station: " + msg);
            }

            public void onKeyEventCallBack(String KeyID, int iMode, float Time, String sInfo) {
                System.out.println("keypad " + KeyID + ": " + ZenveTro.getKeyEventTypeName(iMode) + " " + sInfo + " after " + Time + " s");
            }

            public void onLogEventCallBack(String sInfo) {
                System.out.println("log: " + sInfo);
            }

            public void onDataTxEventCallBack(byte[] data, int len) {
                // Only the first len bytes are decoded, as GBK, the charset the tests also use for
                // frames.
                System.out.println("data to send: " + new String(data, 0, len, Charset.forName("GBK")));
            }
        });

        ZenveTro.connect(2, "127.0.0.1");
        // Base 1 is used directly here, where the tests read the id from the connect event
        // instead.
        ZenveTro.writeHDParam(1, ZenveTro.BaseStation_Title, "Room 1");
        ZenveTro.readHDParam(1, ZenveTro.BaseStation_Title);
        ZenveTro.voteStart(ZenveTro.VoteType_Choice, "1,4");
        // The tests expect this frame to give a key event for keypad 7 with mode 1 and text B.
        byte[] frame = "7:B".getBytes();
        ZenveTro.DataRx(frame, frame.length);
        ZenveTro.getResultByID(7, ZenveTro.KeyResult_info);
        ZenveTro.voteStop();
        ZenveTro.disconnect(1);
    }
}
