/*
 * Reads the private static CLASSES array of ViewerDatabaseConfigUtil by reflection, regenerates
 * the ORMLite config from it in memory and compares the result with the packaged raw resource,
 * ignoring the generation-date line.
 */
import static org.junit.Assert.assertEquals;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config the generator writes for its classes is the one ApplicationOpenHelper loads (raw 2131034113). */
@RunWith(RobolectricTestRunner.class)
public class ViewerDatabaseConfigUtilTest
{
    @Test
    public void loadedConfigIsWhatTheGeneratorWrites() throws Exception
    {
        // The array is private, so it is read by reflection; get(null) works because the field is
        // static.
        Field classes = ViewerDatabaseConfigUtil.class.getDeclaredField("CLASSES");
        classes.setAccessible(true);
        ByteArrayOutputStream generated = new ByteArrayOutputStream();
        OrmLiteConfigUtil.writeConfigFile(generated, (Class<?>[]) classes.get(null));
        try (InputStream loaded = RuntimeEnvironment.getApplication().getResources().openRawResource(2131034113))
        {
            // The date line is dropped from both sides, since two generations of the same classes
            // differ only there.
            assertEquals(withoutDate(generated.toString("UTF-8")),
                    withoutDate(new String(loaded.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static String withoutDate(String config)
    {
        // Removes only the first such line, including its newline.
        return config.replaceFirst("# generated on .*\n", "");
    }
}
