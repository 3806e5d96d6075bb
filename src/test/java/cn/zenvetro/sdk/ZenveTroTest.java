package cn.zenvetro.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ZenveTroTest {
    @Test
    public void hostCreatesStartsBindsAndDestroysTheService() throws Exception {
        ServiceController<ZenveTro> controller = Robolectric.buildService(ZenveTro.class).create().startCommand(0, 1);
        IBinder binder = controller.get().onBind(new Intent());
        assertEquals("ZenveTro class", binder.getInterfaceDescriptor());
        controller.destroy();
    }
}
