/*
 * Stand-in for the device's image decoder reading a file: Robolectric's ImageDecoder shadow has no
 * implementation of the file-descriptor entry that SDK 35 calls, so a decode from a file finds no
 * decoder. This hands the file to the shadow's stream entry instead. Registered in
 * robolectric.properties; used by the tests and the starter only.
 */
package stubs;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = 35)
    protected static ImageDecoder nCreate(final FileDescriptor descriptor, final long length, final boolean preferAnimation,
        final ImageDecoder.Source source) throws IOException {

        return nCreate(new FileInputStream(descriptor), new byte[16 * 1024], preferAnimation, source);

    }

}
