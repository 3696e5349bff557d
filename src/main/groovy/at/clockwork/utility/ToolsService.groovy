/*
 * File helpers of the terminal: download of a URL to a file and the MD5 of a file.
 */
package at.clockwork.utility

import java.security.MessageDigest

class ToolsService {

    /**
     * downloads the URL (e.g. http or file) to the file, making its missing parent folders
     */
    static void copyUrlToFile(String url, String filename) {
        File file = new File(filename)
        file.parentFile?.mkdirs()
        new URL(url).withInputStream { input -> file.withOutputStream { out -> out << input } }
    }

    /**
     * @return MD5 of the file's content as hex
     */
    static String getMD5FromFile(String filename) {
        return MessageDigest.getInstance("MD5").digest(new File(filename).bytes).encodeHex().toString()
    }
}
