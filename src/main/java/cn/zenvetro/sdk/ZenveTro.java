/*
 * Wraps a native library behind static Java methods: each public call turns its String arguments
 * into zero-terminated GBK bytes and forwards them to a matching native method. Results come back
 * through private static callbacks, which decode GBK bytes into Strings and hand them to the one
 * registered ZenveTroListener. writeHDParam, readHDParam and voteStart also return text: they
 * clear a shared static slot, make the native call, and return whatever a parameter or vote
 * callback stored there during that call. Helper methods turn numeric mode, vote, key-result and
 * connection codes back into names. The Service part only logs lifecycle events and hands out a
 * plain Binder; the static API keeps no per-instance state.
 */
package cn.zenvetro.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Every SDK method is static, so callers can use it without binding the service; the class-load
 * block below must succeed before any of them works.
 */
public class ZenveTro extends Service
{
    /**
     * Parameter codes from 1 to 34, plus 222 below; getModeName maps these values back to their
     * field names through reflection, so a new constant with one of its prefixes is picked up
     * there automatically.
     */
    public static final int BaseStation_RFPower = 1;
    public static final int BaseStation_Channel = 2;
    public static final int BaseStation_CommunicationChannels = 3;
    public static final int BaseStation_IP = 4;
    public static final int BaseStation_MAC = 5;
    public static final int BaseStation_SubnetMask = 6;
    public static final int BaseStation_Gateway = 7;
    public static final int BaseStation_Title = 8;
    public static final int BaseStation_ID = 9;
    public static final int BaseStation_SN = 10;
    public static final int BaseStation_Version = 11;
    public static final int BaseStation_MatchCode = 12;
    public static final int SoftwareDongle_VerifyPWD = 13;
    public static final int SoftwareDongle_A_PWD = 14;
    public static final int SoftwareDongle_A_Zone = 15;
    public static final int SoftwareDongle_B_Zone = 16;
    public static final int KeyPad_Config = 17;
    public static final int KeyPad_WorkingMode = 18;
    public static final int KeyPad_IdentificationMode = 19;
    public static final int KeyPad_ID = 20;
    public static final int KeyPad_UserID = 21;
    public static final int KeyPad_SN = 22;
    public static final int KeyPad_Version = 23;
    public static final int KeyPad_MatchCode = 24;
    public static final int WiFi_SSID = 25;
    public static final int WiFi_WorkMode = 26;
    public static final int WiFi_Password = 27;
    public static final int Background_SignIn = 28;
    public static final int Keypad_AuthorizeByID = 29;
    public static final int Keypad_AuthorizeBySN = 30;
    public static final int BaseStation_ChannelInterference = 31;
    public static final int BaseStation_AutoChangeChannel = 32;
    public static final int BaseStation_Model = 33;
    public static final int KeyPad_Model = 34;

    public static final int KeyPad_PowerOff = 222;

    /**
     * Vote type codes, named again by hand in getVoteModeName, so a new constant here also needs a
     * case there to get a name.
     */
    public static final int VoteType_Free = 0;
    public static final int VoteType_Signin = 1;
    public static final int VoteType_Vote = 2;
    public static final int VoteType_Number = 4;
    public static final int VoteType_TrueFalse = 5;
    public static final int VoteType_KeyPadTest = 9;
    public static final int VoteType_Choice = 10;
    public static final int VoteType_Sequence = 11;
    public static final int VoteType_FillBlanks = 12;
    public static final int VoteType_Quiz = 13;
    public static final int VoteType_Examination = 14;
    public static final int VoteType_Homework = 15;
    public static final int VoteType_KeyPadMatch = 40;
    public static final int VoteType_Continue = 100;
    public static final int VoteType_SubmitAndContinue = 101;

    /**
     * Key event codes; KeyResult_match and KeyResult_extendInfo share the value 5, so
     * getKeyEventTypeName reports 5 as KeyResult_match.
     */
    public static final int KeyResult_info = 1;
    public static final int KeyResult_status = 2;
    public static final int KeyResult_loginInfo = 3;
    public static final int KeyResult_remoteControlAnswer = 4;
    public static final int KeyResult_match = 5;
    public static final int KeyResult_extendInfo = 5;

    public static boolean isConnected = false;
    public static boolean isSnMode = false;

    /**
     * Returned from onBind; it offers no methods beyond its fixed descriptor string, so binding
     * only gives a client a connection.
     */
    private IBinder myBinder = new Binder()
    {
        public String getInterfaceDescriptor()
        {
            return "ZenveTro class";
        }
    };

    /**
     * Single shared target for all callbacks; while it is null, native events are decoded only
     * where a return slot needs them and are otherwise dropped.
     */
    private static ZenveTroListener listener;
    private native static int init();
    private native static int DataRx0(byte[] recvData, int dataLen);

    private native static int connect0(int mode, byte[] address);

    private native static int disconnect0(int BaseID);

    private native static int writeHDParam0(int BaseID, int iMode, byte[] sSetting);

    private native static int readHDParam0(int BaseID, int iMode);

    private native static int voteStart0(int iMode, byte[] sSetting);

    private native static int voteStop0();

    private native static int getResultByID0(int keyId, int iMode);

    private native static int getMultiResultByID0(byte[] keyID, int sendID, int multiMode);

    private native static int getResultBySN0(byte[] keySN, int sendID, int sendSN);

    private native static int exitGetResult0();

    private native static int getStaIP0();

    private native static int setDemoMode0(int isEnable, byte[] keyID);

    private native static int voteStopByMsg0(byte[] msg);

    private native static int setLogOn0(int value);

    private native static int setArchiveDir0(byte[] path);

    private native static int license0(int len, byte[] sInfo);

    public interface ZenveTroListener
    {
        void onConnectEventCallBack(int iBaseID, int iMode, String sInfo);

        void onHDParamCallBack(int iBaseID, int iMode, String sInfo);

        void onVoteEventCallBack(int iBaseID, int iMode, String sInfo);

        void onStaEventCallBack(String msg);

        void onKeyEventCallBack(String KeyID, int iMode, float Time, String sInfo);

        void onLogEventCallBack(final String sInfo);

        void onDataTxEventCallBack(byte[] data, int len);
    }

    /**
     * Runs once when the class is first used: the libraries load in this order, and init() runs
     * before any public method can reach a native call.
     */
    static
    {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("SunVoteSDK");
        init();
    }

    private static final Charset UTF8 = Charset.forName("UTF8");
    private static final Charset GBK = Charset.forName("GBK");

    // GBK bytes with a trailing zero byte for the native side
    private static final byte[] stringToBytes(String s) {
        // The extra zero byte added by copyOf terminates the string, so "abc" becomes 4 bytes and
        // "" becomes a single zero byte; a null argument fails here.
        byte[] bs = s.getBytes(GBK);
        return Arrays.copyOf(bs, bs.length + 1);
    }

    /**
     * Reverses stringToBytes for callback data; any zero bytes in the array stay in the resulting
     * String.
     */
    private static final String bytesToString(byte[] bs) {
        return new String(bs, GBK);
    }

    /**
     * Reached only from the native library, since no Java method here calls it; it decodes the
     * bytes and forwards them to the listener if one is set.
     */
    private static void onConnectEventCallBack(int iBaseID, int iMode, byte[] sInfo)
    {
        if (listener != null) {
            listener.onConnectEventCallBack(iBaseID, iMode, bytesToString(sInfo));
        }
    }

    // Set by native callbacks while a synchronous native call is running
    private static String r_onHDParamCallBack;
    /**
     * Stores the decoded text before notifying the listener, so a synchronous writeHDParam or
     * readHDParam call can return it even when no listener is registered.
     */
    private static void onHDParamCallBack(int iBaseID, int iMode, byte[] sInfo)
    {
        r_onHDParamCallBack = bytesToString(sInfo);
       if (listener != null) {
        listener.onHDParamCallBack(iBaseID, iMode, r_onHDParamCallBack);
       }
    }

    /**
     * Writes the same slot as onHDParamCallBack, which is how voteStart returns vote event text; a
     * vote event that arrives during a parameter call would replace that call's result.
     */
    private static void onVoteEventCallBack(int iBaseID, int iMode, byte[] sInfo)
    {
        r_onHDParamCallBack = bytesToString(sInfo);
       if (listener != null) {
        listener.onVoteEventCallBack(iBaseID, iMode, r_onHDParamCallBack);
       }
    }

    private static void onStaEventCallBack(byte[] sInfo)
    {
        if (listener != null) {
           listener.onStaEventCallBack(bytesToString(sInfo));
        }
    }

    /**
     * Decodes both the key identifier and its info, and passes the float time through unchanged.
     */
    private static void onKeyEventCallBack(byte[] KeyID, int iMode, float Time, byte[] sInfo)
    {
        if (listener != null) {
           listener.onKeyEventCallBack(bytesToString(KeyID), iMode, Time, bytesToString(sInfo));
        }
    }

    private static void onLogEventCallBack(final byte[] sInfo) 
    {
        if (listener != null) {
           listener.onLogEventCallBack(bytesToString(sInfo));
        }
    }

    /**
     * Passes the raw bytes and length on without decoding them, unlike the other callbacks.
     */
    private static void onDataTxEventCallBack(byte[] sendData, int len)
    {
        if (listener != null) {
           listener.onDataTxEventCallBack(sendData, len);
        }
    }

    /**
     * Only the address text is converted; mode is passed on unchanged, and the native int result
     * is returned as is.
     */
    public static int connect(int mode, String sInfo) {
        return connect0(mode, stringToBytes(sInfo));
    }

    public static int disconnect(int BaseID){
        return disconnect0(BaseID);
    }

    /**
     * The native return code is discarded; the caller sees only the text a callback stored, or
     * null if none fired during the call.
     */
    public static String writeHDParam(int BaseID, int iMode, String sSetting)
    {
        // Clearing first keeps a stale answer from an earlier call from being returned when this
        // call produces no callback.
        r_onHDParamCallBack = null;
        writeHDParam0(BaseID, iMode, stringToBytes(sSetting));
        return r_onHDParamCallBack;
    }

    public static String readHDParam(int BaseID, int iMode)
    {
        r_onHDParamCallBack = null;
        readHDParam0(BaseID, iMode);
        return r_onHDParamCallBack;
    }

    /**
     * Returns the text stored by a vote or parameter callback during voteStart0, or null if none
     * fired.
     */
    public static String voteStart(int iMode, String sSetting)
    {
        r_onHDParamCallBack = null;
        // A null setting is sent as "" (one zero byte) rather than failing inside stringToBytes.
        if (sSetting != null) {
            voteStart0(iMode, stringToBytes(sSetting));
        } else {
            voteStart0(iMode, stringToBytes(""));
        }
        return r_onHDParamCallBack;
    }

    public static int voteStop(){
        return voteStop0();
    }

    public static int voteStopByMsg(String msg) {
        return voteStopByMsg0(stringToBytes(msg)); 
    }

    public static int getResultByID(int keyId, int iMode){
        return getResultByID0(keyId, iMode); 
    }

    public static int getMultiResultByID(String keyID, int sendID, int multiMode) {
        return getMultiResultByID0(stringToBytes(keyID), sendID, multiMode);
    }

    public static int getResultBySN(String keySN, int sendID, int sendSN){
        return getResultBySN0(stringToBytes(keySN), sendID, sendSN);
    }

    public static int exitGetResult(){
        return exitGetResult0();
    }

    public static int getStaIP(){
        return getStaIP0();
    }

    public static int setDemoMode(int isEnable, String keyID) {
        return setDemoMode0(isEnable, stringToBytes(keyID));
    }

    /**
     * Hands received bytes to the native side as they are, without GBK conversion; outgoing bytes
     * arrive through onDataTxEventCallBack on the listener.
     */
    public static int DataRx(byte[] recvData, int dataLen) {
        return DataRx0(recvData, dataLen);
    }

    public static int license(int len, String sInfo) {
        return license0(len, stringToBytes(sInfo));
    }

    /**
     * Replaces any earlier listener, since there is only one slot; passing null stops callback
     * delivery.
     */
    public static void setListener(ZenveTroListener listener){
        ZenveTro.listener = listener;
    }

    public static int setLogOn(int value){
        return setLogOn0(value);
    }

    public static int setArchiveDir(String path){
        return setArchiveDir0(stringToBytes(path));
    }

    public ZenveTro()
    {
    }

    /**
     * Each bind gets the same binder instance, created with the service object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("service onBind");
        return myBinder;
    }

    @Override
    public void onCreate() {
        System.out.println("service onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("service onStartCommand intent:" + intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        System.out.println("service onDestroy");
        super.onDestroy();
    }

    static private HashMap<Integer, String> modeNameMap;
    /**
     * The reverse map is built lazily, on the first call, from every public int field with a
     * parameter prefix. The VoteType_ and KeyResult_ constants are left out, and an unknown mode
     * returns null. Lazy creation is synchronized, so a first call on another thread waits for the
     * whole map.
     */
    public static synchronized String getModeName(int mode){
        // The map is built once and never rebuilt, so it reflects the fields present when the
        // class was loaded.
        if(modeNameMap == null){
            modeNameMap = new HashMap<>();
            // getFields returns public fields only, and every field here is static, so
            // getInt(null) below can read them without an instance.
            for(Field field : ZenveTro.class.getFields()){
                if(field.getType() == int.class){
                    String name = field.getName();
                    // Both KeyPad_ and Keypad_ are listed because the constants use both
                    // spellings; "Background" has no underscore and matches Background_SignIn. For
                    // example, 222 maps to "KeyPad_PowerOff" and 29 to "Keypad_AuthorizeByID".
                    if(name.startsWith("BaseStation_") || name.startsWith("SoftwareDongle_") ||
                            name.startsWith("KeyPad_") || name.startsWith("Keypad_") ||
                            name.startsWith("WiFi_") || name.startsWith("Background")){
                        try {
                            // A field that cannot be read is logged and left out, so its value
                            // later yields null rather than an exception.
                            modeNameMap.put(field.getInt(null), name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return modeNameMap.get(mode);
    }

    /**
     * Unlike getModeName, the names come from a fixed switch and do not always match the
     * constant's spelling.
     */
    public static String getVoteModeName(int mode){
        String name;
        switch (mode) {
            case VoteType_Free: name = "VoteType_Free"; break;
            case VoteType_Signin: name = "VoteType_Signin"; break;
            case VoteType_Vote: name = "VoteType_Vote"; break;
            case VoteType_Number: name = "VoteType_Number"; break;
            case VoteType_TrueFalse: name = "VoteType_TrueFalse"; break;
            case VoteType_KeyPadTest: name = "VoteType_KeyPadTest"; break;
            case VoteType_Choice: name = "VoteType_Choice"; break;
            case VoteType_Sequence: name = "VoteType_Sequence"; break;
            case VoteType_FillBlanks: name = "VoteType_FillBlanks"; break;
            case VoteType_Quiz: name = "VoteType_Quiz"; break;
            case VoteType_Examination: name = "VoteType_Examnation"; break;
            case VoteType_Homework: name = "VoteType_Homework"; break;
            case VoteType_KeyPadMatch: name = "VoteType_KeyPadMatch"; break;
            case VoteType_Continue: name = "VoteType_continue"; break;
            case VoteType_SubmitAndContinue: name = "VoteType_submitAndContinue"; break;
            // Any unlisted value, such as 3, yields "VoteType_End" rather than null.
            default: name = "VoteType_End"; break;
        }
        return name;
    }

    /**
     * An unlisted value comes back as its decimal text, so 7 yields "7".
     */
    public static String getKeyEventTypeName(int i){
        String name;
        switch (i) {
            case KeyResult_info: name = "KeyResult_info";break;
            case KeyResult_status: name = "KeyResult_status";break;
            case KeyResult_loginInfo: name = "KeyResult_loginInfo";break;
            case KeyResult_remoteControlAnswer: name = "KeyResult_remoteControl";break;
            case KeyResult_match: name = "KeyResult_match";break;
            default: name = "" + i; break;
        }
        return name;
    }

    /**
     * The codes 1, 2 and 3 are written as literals with no matching constants; any other value
     * comes back as its decimal text.
     */
    public static String getConnectTypeName(int i) {
        String name;
        switch (i) {
            case 1: name = "Connect_type_usb"; break;
            case 2: name = "Connect_type_tcp/ip"; break;
            case 3: name = "Connect_type_ble"; break;
            default: name = "" + i; break;
        }
        return name;
    }

}
