package com.melvaren.scuolabook.tmpresb;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import com.melvaren.scuolabook.StoragePaths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScratchResbTest {
    @Test
    public void uri() throws Exception {
        File f = new File(StoragePaths.storageDir + "/mario/books/1/video/a.mp4");
        f.getParentFile().mkdirs(); f.createNewFile();
        System.out.println("EXT=" + Environment.getExternalStorageDirectory() + " PUB=" + Environment.getExternalStoragePublicDirectory(null) + " store=" + StoragePaths.storageDir);
        try {
            Uri u = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.melvaren.scuolabook.com.melvaren.scuolabook.adapter", f);
            System.out.println("URI1=" + u);
        } catch (Exception e) { System.out.println("URI1 FAIL " + e); }
    }
}
