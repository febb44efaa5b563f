/*
 * Checks that the manifest declares exactly one Glide module, a GlideConfiguration, and that the
 * Glide instance built for the app decodes with PREFER_ARGB_8888. The decodeFormat field is
 * private, so it is read by reflection; if Glide renamed it, the test would fail with
 * NoSuchFieldException rather than an assertion.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheConfigurationInTheManifestAndAppliesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // ManifestParser reads the Glide module entries from the app's manifest meta-data.
        List<GlideModule> modules = new ManifestParser(app).parse();

        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Glide's own default is PREFER_RGB_565; it keeps what the builder was given.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
    }
}
