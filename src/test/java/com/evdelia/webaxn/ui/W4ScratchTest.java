package com.evdelia.webaxn.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import java.nio.file.Paths;
import com.evdelia.webaxn.stubserver.PageServer;

@RunWith(RobolectricTestRunner.class)
public class W4ScratchTest {
    @Test
    public void dump() throws Exception {
        PageServer server = new PageServer(0, Paths.get("stubs/server/pages")).start();
        System.setProperty("webaxn.serverurl", server.getUrl());
        WebAxnActivity a = Robolectric.buildActivity(WebAxnActivity.class).setup().get();
        for (int i = 0; i < 100 && a.getPageManager().getPageView() == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        a.getPageManager().loadPage("Images_Req", false, false);
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0,0,320,2000);
        dump(decor, "");
        server.stop();
    }
    static void dump(View v, String in) {
        System.out.println(in + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), in + "  ");
    }
}
