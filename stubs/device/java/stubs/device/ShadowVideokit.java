// Stands in for the camera and its native SDK: Videokit, the native ffmpeg the app muxes recordings with.
package stubs.device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import uk.co.brademex.videokit.Videokit;

/**
 * run(ffmpeg argv) writes the output file (the last argument) from the first "-i" input, the
 * recorded video stream, so a recording ends as a media file. The inputs are left in place: the
 * app deletes them itself. The static initializer, which loads the native libraries, is skipped.
 */
@Implements(Videokit.class)
public class ShadowVideokit {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void run(String[] args) {
        File output = new File(args[args.length - 1]);
        File input = null;
        for (int i = 1; i < args.length - 1; i++) {
            if ("-i".equals(args[i])) {
                input = new File(args[i + 1]);
                break;
            }
        }
        try {
            File parent = output.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            if (input != null && input.isFile()) {
                Files.copy(input.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.write(output.toPath(), new byte[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
