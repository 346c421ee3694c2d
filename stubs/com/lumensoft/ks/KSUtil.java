// Stand-in (stubs/): the certificate and session-crypto library com.lumensoft.ks, JDK crypto only.
package com.lumensoft.ks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the certificate library's (com.lumensoft.ks) file helper.
 */
public class KSUtil {
    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
